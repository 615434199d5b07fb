/*
 * Supplies a GraphView with data points, guide lines, x-axis labels and thresholds for the
 * selected entry of a widget's "views" array, fetched as JSON over HTTP from that entry's "source"
 * URL. The graph pulls everything through the data-source methods. graphViewDatapointCount also
 * creates the no-data label in the graph's parent and starts the first fetch or a forced one.
 * handleSuccess stores the response, derives mMaxValue for normalizing and notifies observers so
 * the graph can redraw, while handleFailure leaves an empty data set and a message. The fetch
 * flags stop the lazy load from starting again while a request is in flight or after one has
 * succeeded.
 */
package com.normefen.apps.edyn.models.graph;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.views.GraphView;
import com.normefen.apps.edyn.views.GraphWidgetFactory;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphViewWidgetModel extends Observable implements com.normefen.apps.edyn.models.graph.GraphViewDataSource {

    /**
     * View descriptors from the widget's "views" key; each entry's "source" string is the URL
     * loadDataForView requests.
     */
    private JSONArray mViews;
    /**
     * Descriptor currently shown; starts as the first entry, or null when there are no views.
     */
    private JSONObject mSelectedView;
    private ProgressBar mProgressBar;
    private TextView noDataLabel;

    /**
     * Points from the response's "data" array; each holds "value" as a number or a [lower, upper]
     * pair, plus optional "no_value" and "xTickLabel".
     */
    private JSONArray mData;
    /**
     * Guide entries from the response's "guides" array, each read for "position" and "label"; null
     * when the response has none.
     */
    private JSONArray mGuideData;
    private JSONObject mThresholds;
    private GraphView mGraphView;
    private Context mContext;
    /**
     * Set by handleSuccess; together with mData it keeps graphViewDatapointCount from starting the
     * lazy first fetch again.
     */
    private boolean mIsFetchedData;
    /**
     * Set when a new view is chosen; the next graphViewDatapointCount call fetches again and
     * clears it.
     */
    private boolean mIsForceRefetchData;
    private boolean mIsFetchingData;
    private final User mUser;
    /**
     * Divisor used to turn raw values into fractions: either the largest lower or upper value in
     * the data, or the server's "max_value".
     */
    private float mMaxValue;

    public GraphViewWidgetModel(JSONObject data, Context context, GraphView chart) {
        mContext = context;
        mViews = (JSONArray) GraphWidgetFactory.valueForKey(data, "views");
        mSelectedView = null == mViews ? null : mViews.optJSONObject(0);
        mGraphView = chart;

        // The user's auth token is read at request time and added to each request URL.
        mUser = User.currentUser(EdynApp.getInstance());
    }

    /**
     * Keys are data indices written as decimal strings, which is why getXLabels sorts them
     * numerically.
     */
    private Map<String, String> mXLabels; // HashMap

    private ViewGroup mParentBlock;

    /**
     * With no views or an index out of range, mSelectedView becomes null and nothing loads;
     * otherwise the fetch starts at once and the flag also asks graphViewDatapointCount to fetch.
     */
    public void displayViewAtIndex(int index) {
        mSelectedView = mViews != null ? mViews.optJSONObject(index) : null;
        if (mSelectedView != null) {
            mIsForceRefetchData = true;
            loadDataForView(mSelectedView);
        }
    }

    /**
     * Returns an empty string for every value, so the graph gets no value text from this model.
     */
    @Override
    public String formatString(GraphView chart, float value) {

        return "";
    }

    /**
     * Values are divided by mMaxValue, so the graph receives fractions of the maximum. A plain
     * number becomes [0, value] but is flagged as not a range. Example: value 5 with max 20 gives
     * value and upper 0.25, lower 0. The array [2, 8] with max 8 gives lower 0.25 and upper 1. The
     * index must be below the count last returned. A maximum of 0 divides by 1 instead.
     */
    @Override
    public DataPoint getDataPointAtIndex(GraphView chart, int index) {
        DataPoint point = new DataPoint();

        JSONObject item = mData.optJSONObject(index);
        point.setRange(false);
        JSONArray value = item.optJSONArray("value");
        if (null == value) {
            value = new JSONArray();
            value.put(0);
            value.put(item.opt("value"));
        } else {
            point.setRange(true);
        }

        float maxValue = mMaxValue == 0 ? 1 : mMaxValue;
        point.setValue((float) value.optDouble(1, 0) / maxValue);
        point.setUpperValue((float) value.optDouble(1, 0) / maxValue);
        point.setLowerValue((float) value.optDouble(0, 0) / maxValue);
        // The maximum is passed unscaled, unlike the three values above.
        point.setMaxValue(mMaxValue);
        point.setNoValue(item.optBoolean("no_value"));
        return point;
    }

    /**
     * Positions are copied as stored, with a missing "position" read as 0; the result is null when
     * the response had no guides.
     */
    @Override
    public float[] getGuidesPositions(GraphView chart) {
        float result[];

        if (null == mGuideData) {
            result = null;
        } else {
            result = new float[mGuideData.length()];
            for (int i = 0; i < mGuideData.length(); ++i) {
                JSONObject obj = mGuideData.optJSONObject(i);
                result[i] = (float) obj.optDouble("position", 0);
            }
        }

        return result;
    }

    /**
     * The index counts guide entries, not data points; an out-of-range index or a non-object entry
     * gives null.
     */
    @Override
    public String getLabelAtIndex(GraphView chart, int index) {
        JSONObject obj = mGuideData.optJSONObject(index);
        return obj != null ? obj.optString("label") : null;
    }

    /**
     * Parsing the keys as integers puts "10" after "9" rather than after "1", so the labels come
     * out in data order: keys "0", "1", "10", "2" give the labels of points 0, 1, 2, 10.
     */
    @Override
    public String[] getXLabels(GraphView chart) {
        List<String> sortedKeys = new ArrayList(mXLabels.keySet());
        Collections.sort(sortedKeys, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Integer firstValue = Integer.parseInt(o1);
                Integer secondValue = Integer.parseInt(o2);

                return firstValue.intValue() < secondValue.intValue() ? -1 : firstValue == secondValue ? 0 : 1;
            }
        });
        String[] result = new String[sortedKeys.size()];

        for (int i = 0; i < sortedKeys.size(); ++i) {
            result[i] = mXLabels.get(sortedKeys.get(i));
        }

        return result;
    }

    @Override
    public JSONObject getThresholds(GraphView chart) {
        return mThresholds;
    }

    /**
     * Returns 0 until data has arrived.
     */
    @Override
    public int graphViewDatapointCount(GraphView chart) {
        mGraphView = chart;

        // The label is created once and centred with a RelativeLayout rule in the graph's parent.
        if (null == noDataLabel) {
            noDataLabel = new TextView(mContext);
            noDataLabel.setText("No data");
            noDataLabel.setTextColor(Color.WHITE);
            noDataLabel.setPadding(0, Util.applyDimension(20, mContext.getResources()), 0, 0);
            mParentBlock = getParentBloc();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            mParentBlock.addView(noDataLabel, lp);
        }

        // First automatic fetch: only when nothing is loaded, nothing has loaded before and no
        // request is in flight.
        if (null == mData && !mIsFetchedData && !mIsFetchingData) {
            loadDataForView(mSelectedView);
        }
        // The flag is cleared right after the request starts, so one forced refetch is made per
        // request.
        if (mIsForceRefetchData) {
            loadDataForView(mSelectedView);
            mIsForceRefetchData = false;
        }

        return mData != null ? mData.length() : 0;
    }

    /**
     * The spinner is created and added once; later calls only make it visible again.
     */
    private void displayLoadingIndicator(ViewGroup parent) {

        if (null == mProgressBar) {
            mProgressBar = new ProgressBar(mContext);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setPadding(0, Util.applyDimension(20, mContext.getResources()), 0, 0);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            parent.addView(mProgressBar, lp);
        }
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The graph's parent is looked up once and cached; both the spinner and the no-data label are
     * added to it.
     */
    private ViewGroup getParentBloc() {
        if (null == mParentBlock) {
            mParentBlock = (ViewGroup) mGraphView.getParent();
        }
        return mParentBlock;
    }

    /**
     * mData becomes an empty array, not null, so graphViewDatapointCount reports 0 and starts no
     * new automatic fetch; only a forced refetch or the dialog's retry loads again.
     */
    private void handleFailure(String message) {
        mIsFetchingData = false;
        mData = new JSONArray();
        setChanged();
        notifyObservers();

        if (null != mProgressBar) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
        if (noDataLabel != null) {
            noDataLabel.setText(message);
            noDataLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Example: data [{"value":3},{"value":[2,8]}] gives allValues 0, 3, 2, 8 and mMaxValue 8,
     * unless the response carries "max_value".
     */
    private void handleSuccess(JSONObject response) {

        mData = response.optJSONArray("data");
        if (null == mData) {
            mData = new JSONArray();
        }

        List<Double> allValues = new ArrayList(mData.length());
        mXLabels = new HashMap(mData.length());
        for (int i = 0; i < mData.length(); ++i) {
            JSONObject obj = mData.optJSONObject(i);

            // handle both at once
            JSONArray value = obj.optJSONArray("value");
            if (null == value) {
                value = new JSONArray();
                value.put(0);
                try {
                    // put(double) declares JSONException, which is why this call is wrapped.
                    value.put(obj.optDouble("value", 0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Both ends of every pair join the list, so the computed maximum covers upper and
            // lower values.
            allValues.add(value.optDouble(0, 0));
            allValues.add(value.optDouble(1, 0));

            String xTickLabel = obj.optString("xTickLabel");
            if (xTickLabel != null) {
                mXLabels.put(String.format("%d", i), xTickLabel);
            } else {
                mXLabels.put(String.format("%d", i), null);
            }
        }

        mMaxValue = 0;
        if (!allValues.isEmpty()) {
            Double max = Collections.max(allValues);
            mMaxValue = max.floatValue();
        }
        // optDouble gives NaN when "max_value" is absent or not a number, so the server value wins
        // only when it is present.
        if (!Double.isNaN(response.optDouble("max_value"))) {
            mMaxValue = (float) response.optDouble("max_value");
        }

        mGuideData = response.optJSONArray("guides");
        mThresholds = response.optJSONObject("thresholds");

        setChanged();
        notifyObservers();
        mIsFetchingData = false;
        mIsFetchedData = true;
        mIsForceRefetchData = false;
        // The spinner was created by loadDataForView before the request was sent.
        mProgressBar.setVisibility(View.INVISIBLE);

        // An empty data set shows the "No Data" text; otherwise the label is hidden.
        if (0 == mData.length()) {
            noDataLabel.setText("No Data");
            noDataLabel.setVisibility(View.VISIBLE);
        } else {
            noDataLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The context must be an Activity; the response callbacks use this check to skip all view and
     * dialog work once the screen is finishing.
     */
    private boolean isActivityRunning() {
        Activity activity = (Activity) mContext;
        return null != activity && !activity.isFinishing();
    }

    /**
     * Expects noDataLabel to exist, which graphViewDatapointCount creates. A missing or empty
     * "source" takes the failure path with "No Data" and sends no request.
     */
    private void loadDataForView(JSONObject view) {

        String url = null != view ? view.optString("source") : "";
        if (TextUtils.isEmpty(url)) {
            handleFailure("No Data");
            mIsFetchingData = false;

            return;
        }

        displayLoadingIndicator(getParentBloc());
        mIsFetchingData = true;
        noDataLabel.setVisibility(View.INVISIBLE);

        // call request to endpoint.
        Header[] headers = {new BasicHeader("Content-Type", "application/json")};
        // The user's auth token travels as the "auth" query parameter.
        url = url + "?auth=" + mUser.getFirebaseAuthToken();
        EdynRestClient.getInstance()
                .setTimeout(3000)
                .getFull(url, headers, null, new JsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        if (!isActivityRunning())
                            return;

                        // Retry Mechanism
                        if (statusCode == 0) {
                            showErrorDialog(R.string.failure_internet_connection_not_avaiable);
                        } else if (HttpURLConnection.HTTP_CLIENT_TIMEOUT == statusCode
                                || HttpURLConnection.HTTP_GATEWAY_TIMEOUT == statusCode) {
                            showErrorDialog(R.string.failure_connection_timed_out);
                        }

                        handleFailure("Unable to load data");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (!isActivityRunning())
                            return;

                        handleSuccess(response);
                    }
                });
    }

    /**
     * Retry reloads mSelectedView as it is when tapped, which can differ from the view that failed
     * if another was chosen meanwhile.
     */
    private void showErrorDialog(int errorMsgId) {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.failure_unable_to_reach_server)
                .setMessage(errorMsgId)
                .setNeutralButton(R.string.DISMISS, null)
                .setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loadDataForView(mSelectedView);
                    }
                })
                .show();
    }
}
