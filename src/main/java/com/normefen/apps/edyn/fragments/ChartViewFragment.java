/*
 * Shows the chart screen for one sensor metric by giving a JSONLayoutManager a layout and a block
 * of replacement data. onCreate reads the metric from the arguments, takes that metric's layout
 * from the insights_layout preference, and adds a header row and a header widget to it.
 * onCreateView inflates the scroll view. onActivityCreated parses the current garden's insights as
 * replacement data, writes the header values into it, and then builds the layout. The header
 * widget points to the data with strings such as ref#<metric>.header.title, which match the keys
 * that populateHeaderValue writes under <metric>.header.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.SensorConstants;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.helpers.BaseAppearence;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.views.JSONLayoutManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartViewFragment extends Fragment {
    private final static String TAG = ChartViewFragment.class.getSimpleName() + " [EDYN] ";
    /**
     * Built in onActivityCreated; populateHeaderValue reads its replacement data, so that method
     * must not run before this field is set.
     */
    private JSONLayoutManager mParent;
    private ScrollView mChartScrollV;
    /**
     * The metric's entry from the insights_layout preference, changed in place by the two insert
     * methods. It stays null when the preference can't be parsed or has no entry for the metric.
     */
    private JSONObject mGraphLayout;
    private BaseAppearence mBaseAppearence;
    private GardenStatusItem mMetricStatus;
    private SensorConstants.kSensorMetric mMetric;

    /**
     * Returns a fragment with an empty argument bundle. onCreate needs a metric string in that
     * bundle naming a kSensorMetric constant, so the caller must add one before the fragment is
     * created.
     */
    public static Fragment newInstance(){

        Fragment fragment = new ChartViewFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mParent = new JSONLayoutManager(getActivity());

            // Use the garden insights data; if it can't be parsed, use empty
            String insights = EdynApp.getInstance().getCurrentGarden().getInsights();
            JSONObject insightsData;
            try {
                insightsData = new JSONObject(insights);
            } catch (Exception e) {
                insightsData = new JSONObject();
                Log.d(TAG, "Error occurred while parsing Insights=" + insights, e);
            }
        mParent.setReplacementData(insightsData);

        // mChartScrollV comes from onCreateView, which the framework runs before
        // onActivityCreated.
        mChartScrollV.addView(mParent);

        TextView gardenTxtV = ((TextView) getActivity().findViewById(R.id.gardenTxtV));
        gardenTxtV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        gardenTxtV.setVisibility(View.INVISIBLE);

        // Header values go into the replacement data before initWithLayout builds the views from
        // the layout.
        populateHeaderValue();
        ((ImageView) getActivity().findViewById(R.id.backgroundV)).setImageBitmap(mBaseAppearence.background());
        getActivity().findViewById(R.id.fragmentBloc).setBackgroundColor(mBaseAppearence.backgroundOverlay());
        mParent.initWithLayout(mGraphLayout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String metric = getArguments().getString("metric");
        mMetric = SensorConstants.kSensorMetric.valueOf(metric);
        // The appearance supplies the title, suffix, value formatting and background colors that
        // are used later.
        mBaseAppearence = SensorConstants.chartAppearenceForMetric(metric);

            mMetricStatus = Garden.statusItemForMetric(EdynApp.getInstance(), mMetric);
            String graphLayoutJson = EdynApp.getInstance().getPref("insights_layout");
            try {
                JSONObject insightsLayout = new JSONObject(graphLayoutJson);
                // For a layout with no entry for this metric, optJSONObject gives null; both
                // insert methods then throw and catch inside their own try blocks and change
                // nothing.
                mGraphLayout = insightsLayout.optJSONObject(mMetric.localName());
                // The header row goes in first, so the header widget added next has a matching id,
                // header, in the layout.
                insertHeaderInLayout();
                insertHeaderDataForLayout();
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
            }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chart, container, false);
        mChartScrollV = ((ScrollView) rootView.findViewById(R.id.chartScroll));
        ((Button) rootView.findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        return rootView;
    }

    private void insertHeaderDataForLayout() {
        try {
            // A layout without a widgets object throws here, and the catch leaves it without a
            // header widget even though the header row was already added.
            JSONObject widgetsModel = mGraphLayout.optJSONObject("widgets");
            String metric = mMetric.localName();
            JSONObject header = new JSONObject();
            // For a metric with local name m, the title entry is ref#m.header.title; each entry
            // names a key under header in that metric's replacement data.
            header.put("title", String.format("ref#%s.header.title", metric));
            header.put("problem", String.format("ref#%s.header.state", metric));
            header.put("data", String.format("ref#%s.header.value", metric));
            header.put("has_warning", String.format("ref#%s.header.has_warning", metric));
            header.put("data_type", String.format("ref#%s.header.suffix", metric));
            header.put("solution", String.format("ref#%s.header.advice", metric));

            widgetsModel.put("header", header);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertHeaderInLayout() {
        try{
            JSONObject layout = mGraphLayout.optJSONObject("layout");
            // The header row is put in front, so rows [A, B] become [header row, A, B]. Without a
            // rows array the length call throws before rows is replaced, and the layout stays as
            // it was.
            JSONArray rowsInitial = layout.optJSONArray("rows");

           JSONObject column = new JSONObject().put("id", "header").put("type", "header");
           JSONObject columns = new JSONObject().put("columns", new JSONArray().put(column)).put("padding-top", 0);

           JSONArray rows = new JSONArray().put(columns);
           for (int i = 0; i < rowsInitial.length(); i++){
               rows.put(rowsInitial.get(i));
           }
           layout.put("rows", rows);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void populateHeaderValue(){
        String summary;
        try
        {
            SpannedString valueStr = null;
            // A formatted value is only made when a 24 hour mean exists and the metric is not
            // nutrition; otherwise valueStr stays null.
            if (mMetricStatus != null && mMetricStatus.getMean24hRaw() != null)
            {
                float value = mMetricStatus.getMean24hRaw().getValue();
                float ideal = mMetricStatus.getMean24hRaw().getIdeal();

                if (!mMetricStatus.getMetric().equalsIgnoreCase("nutrition"))
                {
                    valueStr = mBaseAppearence.formatValue(value, ideal, 0, 0);
                }
            }

            if (mMetricStatus != null && !TextUtils.isEmpty(mMetricStatus.getSummary()))
            {
                summary = mMetricStatus.getSummary();
            }
            else {
                summary = getString(R.string.chart_metric_default_summary);
            }

            String title = mBaseAppearence.title();


            // Creates the metric and header objects when the insights lack them, so the writes
            // below have a target.
            JSONObject metricData = mParent.getReplacementData().optJSONObject(mMetric.localName());
            if (metricData == null) {
                metricData = new JSONObject();
                mParent.getReplacementData().putOpt(mMetric.localName(), metricData);
            }
            JSONObject header = metricData.optJSONObject("header");
            if (header == null){
                header = new JSONObject();
                metricData.put("header", header);
            }

            header.put("advice", summary);
            // In org.json, putting a null value removes the key, so a nutrition metric or one
            // without a 24 hour mean has no value entry.
            header.put("value", valueStr);
            header.put("suffix", mBaseAppearence.suffix());
            // A title and state already in the insights are kept; only missing ones get the
            // appearance title or an empty state.
            header.put("title", header.optString("title", title));
            header.putOpt("state" ,header.optString("state", ""));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
