/*
 * Turns a widget type string and its JSON data into an Android view, pairing most views with a
 * model object that the view observes or keeps as its tag. createWidgetOfType picks the builder
 * from the type. The graph path builds a horizontally scrollable block with a row of tab buttons
 * above a GraphView. The shared click listener then moves the selection between tabs and asks the
 * graph's model to show the view at the chosen tab's index. The static helpers read loosely typed
 * JSON values, and valueForKey resolves strings of the form ref#a.b into a nested lookup.
 */
package com.normefen.apps.edyn.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.graph.DonutWidgetModel;
import com.normefen.apps.edyn.models.graph.GraphProgressModel;
import com.normefen.apps.edyn.models.graph.GraphViewWidgetModel;
import com.normefen.apps.edyn.models.graph.HeadingWidgetModel;
import com.normefen.apps.edyn.models.graph.SunsetSunrizeModel;
import com.normefen.apps.edyn.models.graph.SymbolWidgetModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphWidgetFactory {

    /**
     * Holds the currently selected tab button; each graph build sets it to that graph's first
     * button, and the click listener replaces it.
     */
    private GraphButton mGraphButton;
    /**
     * Graph and tab heights are in dp and are turned into pixels with the display density, so at
     * density 2 the graph is 300 px tall and the tab row 100 px.
     */
    private int GRAPH_HEIGHT = 150;
    private static final int TABS_HEIGHT = 50;

    /**
     * The button's parent is the tab row, and its grandparent is the RelativeLayout that also
     * holds the GraphView, which is how the graph is found without a stored reference. The
     * button's tag is its index in the views array, set when the tabs are created. mGraphButton
     * must already be set, which holds once a graph with at least one view has been built.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View btn) {
            if (mGraphButton != btn) {
                mGraphButton.setSelected(false);
                mGraphButton = (GraphButton)btn;
                ((GraphButton) btn).setSelected(true);
            }
            GraphView graph = (GraphView) ((ViewGroup) btn.getParent().getParent()).findViewById(R.id.graph_view);
            GraphViewWidgetModel model = graph.getWidgetModel();
            model.displayViewAtIndex((int) btn.getTag());
        }
    };

    public GraphWidgetFactory() {

    }

    /**
     * Reads a JSON number as a long: Integer and Long pass through, a Double is truncated toward
     * zero (3.9 gives 3), and null or any other type gives 0.
     */
    public static long longKeyValue(Object val) {
        long l = 0;
        if (val != null) {
            if (val instanceof Integer) {
                l = ((Integer) val).intValue();
            } else if (val instanceof Long) {
                l = (Long) val;
            } else if (val instanceof Double) {
                l = ((Double) val).longValue();
            }
        }
        return l;
    }

    /**
     * Null becomes the empty string; anything else is rendered through string concatenation.
     */
    public static String stringKeyValue(Object val) {
        return val == null ? "" : "" + val;
    }

    /**
     * A plain value is returned as is. A string starting with ref# is treated as a dotted path:
     * each segment is looked up in the current dictionary, and lookup moves into it when it yields
     * a JSONObject, so ref#a.b returns dictionary.a.b. The result is the last segment's value, or
     * null as soon as a segment is missing; a segment that yields a non-object value leaves the
     * dictionary unchanged for the next segment.
     */
    public static Object valueForKey(JSONObject dictionary, String key) {
        Object value = dictionary.opt(key);
        if (value != null && value instanceof String && ((String) value).startsWith("ref#")) {
            String[] parts = ((String) value).substring(4).split("\\."); // split takes a regex, so the dot is escaped
            value = null;
            for (String string : parts) {
                value = dictionary.opt(string);
                if (value instanceof JSONObject) {
                    dictionary = ((JSONObject)value);
                    continue;
                }
                if (value == null) {
                    return null;
                }
            }
        }
        return value;
    }

    /**
     * Unknown types fall through to an empty plain View rather than null, so callers always get a
     * view to add. Note that heading and header are separate types with separate builders.
     */
    public View createWidgetOfType (Context context, String type, JSONObject data) {
        View cell = new View(context);
        if (type.equals("graph")) {
            cell = createGraphWithData(context,data);
        } else if (type.equals("heading")) {
            cell = createHeadingWithData(context,data);
        } else if (type.equals("header")) {
            cell = createHeaderWithData(context, data);
        } else if (type.equals("progress_bar")) {
            cell = createProgressWithData(context,data);
        } else if (type.equals("progress_circle")) {
            cell = createProgressCircleWithData(context,data);
        } else if (type.equals("filled_symbol")) {
            cell = createProgressSymbolWithData( context,data);
        } else if (type.equals("light_moon")) {
            cell = createSunsetSunrizeWithData( context,data);
        }

        return cell;
    }

    /**
     * The context must be an Activity, since it is cast to one to read the screen width used by
     * both the tab row and the graph.
     */
    private View createGraphWithData(Context context, JSONObject data) {
        HorizontalScrollView graphWrap = new HorizontalScrollView(context);
        RelativeLayout wrapper = new RelativeLayout(context);
        graphWrap.addView(wrapper);
        GraphView graph = new GraphView(context);
        graph.setId(R.id.graph_view);
        LinearLayout buttonViewWrapper = new LinearLayout(context);
        buttonViewWrapper.setOrientation(LinearLayout.HORIZONTAL);
        buttonViewWrapper.setId(R.id.graph_but_wrapper);
        buttonViewWrapper.setGravity(Gravity.CENTER_VERTICAL);
        buttonViewWrapper.setBackgroundColor(Color.argb(51,0,0,0));
        RelativeLayout.LayoutParams tabsLp = new RelativeLayout.LayoutParams(Util.screenSize((Activity) context).x , (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TABS_HEIGHT, context.getResources().getDisplayMetrics()));
        wrapper.addView(buttonViewWrapper, tabsLp);
        RelativeLayout.LayoutParams graphLp = new RelativeLayout.LayoutParams(Util.screenSize((Activity) context).x,(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GRAPH_HEIGHT, context.getResources().getDisplayMetrics()));
        // Places the graph under the tab row inside the RelativeLayout.
        graphLp.addRule(RelativeLayout.BELOW,buttonViewWrapper.getId());
        wrapper.addView(graph,graphLp);
        // views may be absent, in which case the graph gets no tabs.
        JSONArray views = (JSONArray) valueForKey(data, "views");
        if (views == null) {
            views = new JSONArray();
        }
        // One tab is made per entry and tagged with its index so the listener can pass it to
        // displayViewAtIndex; the first tab starts selected and becomes mGraphButton.
        for (int idx = 0; idx < views.length(); idx += 1) {
            JSONObject view = views.optJSONObject(idx);
            GraphButton btn = new GraphButton(context);
            btn.setTag(idx);
            btn.setOnClickListener(mOnClickListener);
            btn.setText(view.optString("title"));
            buttonViewWrapper.addView(btn);
            if (idx == views.length() - 1) {
            }
            if (idx == 0) {
                btn.setSelected(true);
                mGraphButton = btn;
            }
        }
        GraphViewWidgetModel model = new GraphViewWidgetModel(data, context, graph);
        graph.mDataSource = model;

        // Defaults to bar; an unrecognised value leaves mGraphType as GraphView set it.
        String graphType = data.optString("type", "bar");
        if (graphType.equals("bar")) {
            graph.mGraphType = GraphView.kGraphType.kGraphTypeBar;
        } else if (graphType.equals("line")) {
            graph.mGraphType = GraphView.kGraphType.kGraphTypeLine;
        } else if (graphType.equals("smooth")) {
            graph.mGraphType = GraphView.kGraphType.kGraphTypeSmoothLine;
        }
        // The graph observes its model, so model notifications reach it.
        model.addObserver(graph);
        graph.setWidgetModel(model);
        return graphWrap;
    }

    private View createHeaderWithData(Context context, JSONObject data) {
        HeaderWidget header = new HeaderWidget(context);
        header.setData(data);
        return header;
    }

    /**
     * Heading text is 16 sp bold with equal top and bottom margins. The color takes any string
     * that Color.parseColor accepts, which throws on an invalid value, and defaults to white.
     */
    private View createHeadingWithData(Context context, JSONObject data) {
        GraphTextView label = new GraphTextView(context);

        label.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

        int padding = context.getResources().getDimensionPixelSize(R.dimen.chart_activity_padding);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = padding;
            params.topMargin = padding;

        label.setLayoutParams(params);

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        if (data.has("color")) {
            label.setTextColor(Color.parseColor(data.optString("color")));
        } else {
            label.setTextColor(Color.WHITE);
        }
        HeadingWidgetModel model = new HeadingWidgetModel(data);
        model.addObserver(label);
        label.setTag(model);
        // setChanged must come before notifyObservers, because Observable drops notifications when
        // the changed flag is not set; together they push the data to the label at once.
        model.setChanged();
        model.notifyObservers(data);
        return label;
    }

    private View createProgressCircleWithData(Context context, JSONObject data) {
        ChartDonut donut = new ChartDonut(context);
        DonutWidgetModel model = new DonutWidgetModel(data);
        donut.setDatasource(model);
        model.addObserver(donut);
        // Only marks the model changed without notifying, so the donut receives its first update
        // on the model's next notifyObservers call.
        model.setChanged();
        donut.setTag(model);
        return donut;
    }

    private View createProgressSymbolWithData(Context context, JSONObject data) {
        ChartSymbol symbol = new ChartSymbol(context);
        SymbolWidgetModel model = new SymbolWidgetModel(data);
        symbol.setDatasource(model);
        model.addObserver(symbol);
        // The model is kept as the view's tag so it can be reached from the view later.
        symbol.setTag(model);
        return symbol;
    }

    private View createProgressWithData(Context context, JSONObject data) {
        ChartProgress progress = new ChartProgress(context);
        GraphProgressModel model = new GraphProgressModel(data);
        progress.setDatasource(model);
        model.addObserver(progress);
        progress.setTag(model);
        return progress;
    }

    private View createSunsetSunrizeWithData(Context context, JSONObject data) {
        ChartArch arch = new ChartArch(context);
        SunsetSunrizeModel model = new SunsetSunrizeModel(data);
        arch.setDatasource(model);
        // Unlike the other builders, the arch is not registered as an observer of its model here,
        // so model notifications do not reach it through this code.
        arch.setTag(model);
        return arch;
    }
}
