/*
 * Builds a vertical grid of widgets from a JSON description: layout.rows lists rows, each with
 * columns naming a widget id and type, and widgets maps each id to its model object.
 * initWithLayout reads both parts and builds everything at once. The first row is added directly
 * to this view as a header, and each later row goes into a vertical wrapper below it. Each column
 * becomes a weighted cell wrapping a view from GraphWidgetFactory. Replacement data, if set, is
 * merged into each model first, so setReplacementData has to come before initWithLayout.
 */
package com.normefen.apps.edyn.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONLayoutManager extends LinearLayout {

    private JSONObject mWidgetsModel;
    private JSONObject mLayout;
    private JSONObject mReplacementData;

    private GraphWidgetFactory mGraphWidgetFactory;

    public JSONLayoutManager(Context context) {
        super(context);
        init();
    }

    public JSONLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public JSONLayoutManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public JSONObject getReplacementData() {
        return mReplacementData;
    }

    /**
     * A fresh factory per call means its selected-tab state belongs to this layout alone.
     */
    public void initWithLayout (JSONObject data) {
        mLayout = data.optJSONObject("layout");
        mWidgetsModel = data.optJSONObject("widgets");
        mGraphWidgetFactory = new GraphWidgetFactory();
        doCreateLayout();
    }

    public void setReplacementData (JSONObject replacementData) {
        mReplacementData = replacementData;
    }

    /**
     * Columns without a layout_weight count as 1, so weights 2 and none give 3, which becomes the
     * row's weight sum.
     */
    private float computeTotalLayoutWeight(JSONArray columns) {
        float total = 0;
        for (int i = 0; i < columns.length(); i += 1) {
            total += layoutWeightForCol(columns.optJSONObject(i));
        }

        return total;
    }

    private void createColumnsInRow(LinearLayout row, JSONObject data) {
        JSONArray columns = data.optJSONArray("columns");
        float totalWeight = computeTotalLayoutWeight(columns);
        row.setWeightSum(totalWeight);
        // Default cell padding is 23 left and right and 8 top and bottom unless no-padding is set;
        // padding-top overrides only the top value.
        boolean noPadding = data.optBoolean("no-padding");
        int verticalpadding = noPadding ? 0: 8;
        int horizontalPadding = noPadding ? 0: 23;
        JSONObject margin = new JSONObject();
        try {
            margin.put("left",horizontalPadding);
            margin.put("top",data.optInt("padding-top",verticalpadding));
            margin.put("right",horizontalPadding);
            margin.put("bottom",verticalpadding);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        for (int i = 0; i < columns.length(); i += 1) {

            JSONObject obj = columns.optJSONObject(i);
            String widgetId = obj.optString("id");
            String widgetType = obj.optString("type");
            // A column's padding keys overwrite entries in the shared margin object, so the
            // override also applies to every later column in the same row. For example, if column
            // 0 sets left to 0, later columns also get 0 unless they set left again.
            JSONObject cellPadding = obj.optJSONObject("padding");
            if (cellPadding != null) {
                Iterator<String> keys = cellPadding.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                        try {
                            margin.put(key, cellPadding.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                }
            }
            int topPadding = Util.applyDimension(margin.optInt("top"),getResources());
            int leftPadding = Util.applyDimension(margin.optInt("left"),getResources());
            int rightPadding = Util.applyDimension(margin.optInt("right"),getResources());
            int bottomPadding = Util.applyDimension(margin.optInt("bottom"),getResources());

            JSONObject model = mWidgetsModel.optJSONObject(widgetId);

            View cell = createWidget(widgetId, widgetType, model, obj);
            // createWidget returns a wrapper whose only child is the factory view, so child 0 is
            // the widget that receives the padding.
            View widget = ((ViewGroup)cell).getChildAt(0);
            widget.setPadding(leftPadding,topPadding,rightPadding,bottomPadding);
            // Centers the widget only when other columns share the row: weights 1 and 1 give a
            // total of 2, which is greater than 1, so both are centered, while a lone column of
            // weight 1 is not.
            if (totalWeight > layoutWeightForCol(obj)) {
                ((LinearLayout)cell).setGravity(Gravity.CENTER_HORIZONTAL);
            }
            cell.setBackgroundColor(zebraColor2(i));
            row.addView(cell);
        }
    }

    /*
    *   Creates the header row from the first layout row.
    */

    private void createInsightsHeader(JSONObject obj) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBackgroundColor(zebraColor(0));
        this.addView(row);
        createColumnsInRow(row, obj);
    }

    /**
     * mergeJsonObject changes the model in place, so the replacement keys stay in the widgets map
     * afterwards. A width of 0 with the column's weight lets the row split its width by weight.
     */
    private View createWidget (String widgetId, String widgetType, JSONObject model, JSONObject obj) {
        if (mReplacementData != null) {
            mergeJsonObject(model, mReplacementData);
        }
        View cell = mGraphWidgetFactory.createWidgetOfType(getContext(), widgetType, model);
        LinearLayout wrapCell = new LinearLayout(getContext());

        float weight = layoutWeightForCol(obj);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);
        wrapCell.setLayoutParams(params);
        wrapCell.addView(cell);
        return wrapCell;
    }

    private void doCreateLayout() {
        // The first row is required, since it always builds the header. The loop then starts at 1
        // and passes the overall row index to zebraColor.
        JSONArray rows = mLayout.optJSONArray("rows");

        createInsightsHeader(rows.optJSONObject(0));
        LinearLayout graphWrapper = new LinearLayout(getContext());
        graphWrapper.setOrientation(LinearLayout.VERTICAL);
        graphWrapper.setBackgroundColor(this.getResources().getColor(R.color.black_10));
        LinearLayout.LayoutParams graphWrapperLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(graphWrapper,graphWrapperLp);

        for (int i = 1; i < rows.length(); i += 1) {
            JSONObject obj = rows.optJSONObject(i);
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundColor(zebraColor(i));
            graphWrapper.addView(row);
            createColumnsInRow(row, obj);
        }
    }

    private void init() {
        // A LinearLayout skips onDraw by default; this turns drawing back on.
        setWillNotDraw(false);
        setOrientation(VERTICAL);
    }

    /**
     * A missing column, a missing weight or a non-numeric weight all give 1.
     */
    private float layoutWeightForCol(JSONObject col) {
        if (col == null) {
            return 1;
        }
        double weight = col.optDouble("layout_weight", Double.NaN);
        return Double.isNaN(weight) ? 1 : (float) weight;
    }

    /**
     * Copies each key of data into result, overwriting keys that exist in both and keeping keys
     * that only result has.
     */
    private void mergeJsonObject(JSONObject result, JSONObject data) {
        Iterator<String> it = data.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                result.putOpt(key, data.opt(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private int zebraColor(int index) {
        return index % 2 == 0 ? 0 : 0;
    }

    private int zebraColor2(int index) {
        return index % 2 == 0 ? 0 : 0;
    }
}
