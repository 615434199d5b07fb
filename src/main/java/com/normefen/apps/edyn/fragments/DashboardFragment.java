/*
 * Runs the garden dashboard: it acts as DashboardView's data source and delegate, and it controls
 * the valve panel and a warning button. Its data comes from EdynApp's current garden.
 * readGardenDevices finds the valve and sensor ids, garden status items set quadrant
 * notifications, scales and metric warnings, and device status items choose the warning text.
 * updateUI runs from onActivityCreated and onResume: it re-reads the devices, refreshes the
 * warning button and weather info, and redraws the view. onCreate starts a one-time Firebase read
 * of the insights layout, which must have succeeded before a quadrant tap can open the chart
 * screen.
 */
package com.normefen.apps.edyn.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.SensorConstants;
import com.normefen.apps.edyn.activities.ChartActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.activities.ValveDashboardActivity;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.common.NetworkUtil;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.DeviceStatusItem;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.models.GardenStatusItemCurRaw;
import com.normefen.apps.edyn.models.IDashboardViewDatasource;
import com.normefen.apps.edyn.models.IDashboardViewDelegate;
import com.normefen.apps.edyn.views.DashboardView;
import com.normefen.apps.edyn.views.ValveMainDashboardView;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;
import com.google.gson.Gson;
import com.j256.ormlite.dao.ForeignCollection;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DashboardFragment extends Fragment implements IDashboardViewDatasource,
        IDashboardViewDelegate {

    private final static String TAG = DashboardFragment.class.getSimpleName() + " [EDYN] ";
    private ValveMainDashboardView mValveMainDashboardView;
    private DashboardView mDashboardView;
    private String mGardenId;
    private Button mWarningBtn;
    private boolean mHasInsightsLayout;
    /**
     * Scaled quadrant bitmaps keyed by drawable resource id. patternForQuadrant adds entries, and
     * nothing in this class removes them.
     */
    private SparseArray<Bitmap> mImagesCache = new SparseArray<>();
    private boolean hasValve = false;
    private boolean hasSensor = false;
    private String mValveId;
    private String mSensorId;

    /**
     * Ordered by priority: mostImportantStatusItemForGarden returns a warning for the first pair
     * that matches. Each entry is compared, ignoring case, with the device's type, a colon, and
     * the status item's type.
     */
    private final String[] mDeviceStatusPriorities = {
            "valve:sensor",
            "sensor:sensor",
            "valve:battery",
            "sensor:battery",
            "valve:wifi",
            "sensor:wifi",
            "valve:light",
            "sensor:light"
    };

    /**
     * Dims a visible warning button to 0.2 alpha before taking the dashboard bitmap;
     * updateDeviceStatus sets it back to 1.0 whenever it shows the button.
     */
    public Bitmap getBitmap() {
        if (mWarningBtn.getVisibility() == View.VISIBLE) {
            mWarningBtn.setAlpha(0.2f);
        }
        return mDashboardView.dashboardBitmap();
    }


    @Override
    public boolean metricHasWarning(SensorConstants.kSensorMetric sensor) {
        // Only the first status item that matches both this metric's local name and the garden id
        // is used. A level starting with "too" means a warning; a null level means none.
        boolean isWarning = false;
        Garden garden = EdynApp.getInstance().getCurrentGarden();

        if (garden != null) {
            for (GardenStatusItem status : garden.getStatus()) {
                if (sensor.localName().equals(status.getMetric()) && garden.getGid().equals(status.getGardenId())) {
                    if (status.getLevel() != null) {
                        isWarning = status.getLevel().startsWith("too");
                    }
                    break;
                }
            }
        }

        return isWarning;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, " [onActivityCreated] ");

        // onResume calls updateUI as well, so on first display it runs twice.
        updateUI();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Started once per instance. Its success callback sets mHasInsightsLayout, which
        // eventualyOpenGraphScreen checks.
        observeInsightLayout();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, " onCreateView ");

        View rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

        mValveMainDashboardView = (ValveMainDashboardView) rootView.findViewById(R.id.valveDashboardViewSimple);
        mValveMainDashboardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " [START Valve] ");
                // Passes the ids found by the last readGardenDevices; mValveId is null when the
                // garden has no valve.
                startActivity(new Intent(getActivity(), ValveDashboardActivity.class)
                        .putExtra("gardenId", mGardenId)
                        .putExtra("deviceId", mValveId)
                        .putExtra("garden_has_sensor", hasSensor));
            }
        });


        mDashboardView = (DashboardView) rootView.findViewById(R.id.dashboardView);
        mDashboardView.setDataSource(this);

        mWarningBtn = (Button) rootView.findViewById(R.id.dashWarningButW);
        mWarningBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offline with no current garden there is no garden to show.
                if (EdynApp.getInstance().getCurrentGarden() == null) {
                    return;
                }
                // remainingGardens is the total count of stored gardens, not of the other gardens.
                Intent gardenEditIntent = new Intent(getActivity(), DeviceProfilesActivity.class)
                        .putExtra("device_info", true)
                        .putExtra("gardenId", EdynApp.getInstance().getCurrentGarden().getGid())
                        .putExtra("deviceId", EdynApp.getInstance().getCurrentGarden().getDevice())
                        .putExtra("gardenName", EdynApp.getInstance().getCurrentGarden().getName())
                        .putExtra("remainingGardens", Garden.getAllGardens(getActivity()).size());
                startActivity(gardenEditIntent);
            }
        });

        return rootView;
    }

    /**
     * Clears every field first so a garden without a valve or sensor does not keep the previous
     * garden's ids. If a garden has several devices of one kind, the last one in the list wins.
     */
    private void readGardenDevices() {
        hasSensor = false;
        hasValve = false;
        mSensorId = null;
        mValveId = null;
        mGardenId = null;

        Garden currentGarden = EdynApp.getInstance().getCurrentGarden();

        if (currentGarden != null) {
            mGardenId = currentGarden.getGid();

            for (GardenDevice gardenDevice : GardenDevice.gardenDevices(EdynApp.getInstance(), mGardenId)) {
                if (gardenDevice.isValve()) {
                    hasValve = true;
                    mValveId = gardenDevice.getDeviceId();
                }
                if (gardenDevice.isSensor()) {
                    hasSensor = true;
                    mSensorId = gardenDevice.getDeviceId();
                }
            }
        }

    }

    @Override
    public void onQuadrantSelected(int quadrant) {
        // With no sensor, quadrants 0 to 3 open the valve dashboard with no extras. Higher
        // quadrants, or any quadrant when a sensor exists, go through the chart flow.
        if (!hasSensor && quadrant < 4) {
            startActivity(new Intent(getActivity(), ValveDashboardActivity.class));
        } else {
            eventualyOpenGraphScreen(SensorConstants.getMetricOnQuadrantSelected(quadrant), true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUI();
    }

    /**
     * Refreshes only the warning button, not the whole dashboard.
     */
    public void onUp() {
        updateDeviceStatus();
    }

    @Override
    public Bitmap patternForQuadrant(int quadrant) {
        int drawableId = SensorConstants.getDrawableOnQuadrantSelected(quadrant);
        Bitmap finalBitmap = mImagesCache.get(drawableId);
        if (null != finalBitmap) {
            return finalBitmap;
        }

        finalBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        // The outer bounds only place the region; its width and height equal the bitmap's, so the
        // scale depends only on the bitmap size.
        RectF outterBounds = mDashboardView.getOutterBounds();
        PointF dashViewCenter = new PointF(Util.RectGetMidX(outterBounds), Util.RectGetMidY(outterBounds));
        // RectF takes left, top, right and bottom: the bitmap's size placed above and right of the
        // view center. For a 300x400 bitmap both scales become the larger side, 400.
        RectF biggerSquareRegion = new RectF(
                dashViewCenter.x,
                dashViewCenter.y - finalBitmap.getHeight(),
                dashViewCenter.x + finalBitmap.getWidth(),
                dashViewCenter.y
        );
        float scaleX = Math.max(biggerSquareRegion.width(), biggerSquareRegion.height());
        float scaleY = Math.max(biggerSquareRegion.width(), biggerSquareRegion.height());
        finalBitmap = Util.scaleAndCropBitmap(
                finalBitmap,
                scaleX,
                scaleY
        );
        // A null result is not cached, so the next call decodes the resource again.
        if (null != finalBitmap) {
            mImagesCache.put(drawableId, finalBitmap);
        }

        return finalBitmap;
    }

    @Override
    public boolean quadrantHasNotification(int quadrant) {
        boolean hasNotification = false;
        if (EdynApp.getInstance().getCurrentGarden() != null) {
            Collection<GardenStatusItem> collectionItems = EdynApp.getInstance().getCurrentGarden().getStatus();
            if (collectionItems == null) {
                return hasNotification;
            }
            // The first status whose metric matches decides the result: true only for status
            // "danger". A quadrant outside METRICS_NAME throws ArrayIndexOutOfBoundsException.
            for (GardenStatusItem status : collectionItems.toArray(new GardenStatusItem[0])) {
                if (SensorConstants.METRICS_NAME[quadrant].equals(status.getMetric())) {
                    hasNotification = "danger".equals(status.getStatus());
                    break;
                }
            }
        }
        return hasNotification;
    }

    @Override
    public float scaleForQuadrant(int quadrant) {
        float quadrantScale = 0;
        if (EdynApp.getInstance().getCurrentGarden() != null) {
            Collection<GardenStatusItem> collectionItems = EdynApp.getInstance().getCurrentGarden().getStatus();
            if (collectionItems == null) {
                return quadrantScale;
            }
            GardenStatusItem relevantStatus = null;
            for (GardenStatusItem status : collectionItems.toArray(new GardenStatusItem[0])) {
                if (SensorConstants.METRICS_NAME[quadrant].equals(status.getMetric())) {
                    relevantStatus = status;
                    break;
                }
            }
            if (null != relevantStatus) {
                quadrantScale = computeQuadrantScale(relevantStatus);
                // Scales of 1 or below pass through unchanged. Larger ones are squeezed into the
                // range 1 to 1.1: a scale of 2 gives offset 1, finalScale 0.5, result 1.05; a
                // scale of 3 gives 2/3, about 1.067.
                if (quadrantScale > 1.0f) {
                    // remap values
                    float sizeOffsetRange = (quadrantScale - 1);
                    float normalizeScaledRange = 1.0f;
                    // offset / (offset + 1) maps 0 to infinity onto 0 to 1, so the result
                    // approaches 1.1 but does not pass it.
                    float finalScale = sizeOffsetRange / (sizeOffsetRange + normalizeScaledRange);

                    // at 1.0 the scale = 1.1f
                    double minScale = 0.0d;
                    double maxScale = 0.1d;
                    double outputRange = (maxScale - minScale);

                    // multiply by the output range and add the 1.0f to remap back
                    quadrantScale = (float) Math.min(1.0d + (finalScale * outputRange), 1.1d);
                }
            }
        }
        return quadrantScale;
    }

    @Override
    public String subtitleForQuadrant(int quadrant) {
        return SensorConstants.getSubTitleForQuadrant(quadrant);
    }

    @Override
    public String titleForQuadrant(int quadrant) {
        return SensorConstants.getNameForQuadrant(quadrant);
    }

    @Override
    public String titleWithScaleForQuadrant(int quadrantIndex, float scale) {
        // Every quadrant gets an empty string.
        return "";
    }

    /**
     * Ignores the image and always returns white; updateWeatherBundle passes null.
     */
    protected int foregroundTintColor(Bitmap image) {
        return Color.WHITE;
    }

    /**
     * mDashboardView is null until onCreateView runs. readGardenDevices must come first because
     * the valve panel visibility and the diamond use hasValve and hasSensor.
     */
    public synchronized void updateUI() {
        Log.d(TAG, " [updateUI] ");
        if (mDashboardView != null) {
            readGardenDevices();

            mDashboardView.setDelegate(this);
            updateDeviceStatus();
            updateWeatherBundle();

            mValveMainDashboardView.setVisibility(hasValve ? View.VISIBLE : View.INVISIBLE);
            mDashboardView.setShowDiamond(hasSensor);


            mDashboardView.invalidate();
        }
    }

    @Override
    public Color colorForQuadrant(int index) {
        // Returns a new default Color on every call, whatever the index.
        return new Color();
    }


    private void updateWeatherBundle() {
        Bundle weatherBundle = new Bundle();

        Garden curGarden = EdynApp.getInstance().getCurrentGarden();
        if (curGarden != null) {
            weatherBundle.putString("timeStr", lastUpdatedTimeText());
            // The sentinel value means no temperature, so the tempStr key is left out. Otherwise
            // the value is rounded: 21.6 becomes "22°".
            if (curGarden.getTemperature() != Garden.TEMPERATURE_FIELD_MISSING_VALUE) {
                weatherBundle.putString("tempStr", String.format("%s\u00B0",
                        Integer.valueOf(Math.round(curGarden.getTemperature()))));
            }
        }

        int tintColor;
        tintColor = foregroundTintColor(null);
        weatherBundle.putInt("tempColor", tintColor);

        mDashboardView.setWeatherInfos(weatherBundle);
    }

    private float computeQuadrantScale(GardenStatusItem itemStatus) {
        // The default of 0.3 applies when there is no raw reading or the ideal is 0. Otherwise it
        // is value divided by ideal, so 30 against an ideal of 20 gives 1.5.
        float scale = 0.3f;

        GardenStatusItemCurRaw currRaw = itemStatus.getCurRaw();
        if (null != currRaw) {
            if (currRaw.getIdeal() != 0) {
                scale = currRaw.getValue() / currRaw.getIdeal();
            }
        }
        return scale;

    }

    /**
     * Needs both stored insights JSON and mHasInsightsLayout, which only this instance's Firebase
     * read sets. The first failure retries once at once, without waiting; a second failure shows
     * the unreachable dialog.
     */
    private void eventualyOpenGraphScreen(SensorConstants.kSensorMetric kSensorMetric, boolean firstTime) {
        String json = EdynApp.getInstance().getPref("insights_layout");
        if (TextUtils.isEmpty(json) || !mHasInsightsLayout) {
            if (firstTime) {
                eventualyOpenGraphScreen(kSensorMetric, false);
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.failure_server_unreachable)
                        .setMessage(R.string.failure_check_internet_connection)
                        .setNeutralButton(R.string.DISMISS, null)
                        .show();
            }

            return;
        }
        Intent chartIntent = new Intent(getActivity(), ChartActivity.class);
        // ChartActivity gets the metric as its enum constant name.
        chartIntent.putExtra("metric", kSensorMetric.name());
        startActivity(chartIntent);
    }

    private String lastUpdatedOn() {
        // Reads the default garden through the activity, not EdynApp's current garden. The result
        // is the later of the garden's timestamp and the newest status date.
        Garden currentGarden = Garden.getDefaultGarden(getActivity());
        long maxDateLong = currentGarden.getCurrentTimeStamp();

        for (GardenStatusItem itemStatus : currentGarden.getStatus()) {
            if (maxDateLong < itemStatus.getDate()) {
                maxDateLong = itemStatus.getDate();
            }
        }

        Date maxDate = Util.longToDate(maxDateLong);
        // Formatted in the garden's time zone with lowercase am/pm symbols, so 14:05 shows as
        // "2:05 pm".
        SimpleDateFormat df = new SimpleDateFormat("h:mm a", Locale.US);
        TimeZone tz = Util.getTimezone(currentGarden.getTimezone());
        df.setTimeZone(tz);

        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        String[] amPMStrings = {"am", "pm"};
        symbols.setAmPmStrings(amPMStrings);
        df.setDateFormatSymbols(symbols);

        return df.format(maxDate);
    }

    /**
     * Returns the first warning found in mDeviceStatusPriorities order. Returns null when there is
     * no current garden, no devices, or no matching warning.
     */
    private DeviceStatusItem mostImportantStatusItemForGarden() {
        DeviceStatusItem resItem = null;
        if (EdynApp.getInstance().getCurrentGarden() == null) {
            return resItem;
        }

        List<GardenDevice> gardenDevices = GardenDevice.gardenDevices(getActivity(), EdynApp.getInstance().getCurrentGarden().getGid());
        if (gardenDevices.isEmpty()) {
            return resItem;
        }

        Device sensor = null;
        Device valve = null;

        // Key 0 holds the sensor and key 1 the valve. Any device whose type is not "sensor" counts
        // as the valve, and a later device of the same kind replaces an earlier one.
        Map<Integer, Device> mapDevices = new HashMap<>();
        mapDevices.put(0, null); // sensor
        mapDevices.put(1, null); // valve

        for (int i = 0; i < gardenDevices.size(); i++) {
            GardenDevice gardenDevice = gardenDevices.get(i);
            Device device = Device.getDevice(getActivity(), gardenDevice.getDeviceId());
            if (device != null) {
                if ("sensor".equalsIgnoreCase(device.getType())) {
                    sensor = device;
                    mapDevices.put(0, sensor);
                } else {
                    valve = device;
                    mapDevices.put(1, valve);
                }
            }
        }

        Device device;
        String itemType;
        Iterator<DeviceStatusItem> iter;
        ForeignCollection<DeviceStatusItem> statuses;

        for (String deviceType : mDeviceStatusPriorities) {
            device = null;
            if (deviceType.startsWith("valve")) {
                device = mapDevices.get(1);
            } else if (deviceType.startsWith("sensor")) {
                device = mapDevices.get(0);
            }
            if (device != null) {
                statuses = device.getStatuses();
                iter = statuses.iterator();
                while (iter.hasNext()) {
                    DeviceStatusItem statusItem = iter.next();
                    // Built from the device's own type, so a device in the valve slot matches the
                    // "valve:" entries only if its type is literally "valve", ignoring case.
                    itemType = device.getType() + ":" + statusItem.getType();

                    if ("warning".equalsIgnoreCase(statusItem.getStatus())
                            && deviceType.equalsIgnoreCase(itemType)) {
                        return statusItem;
                    }
                }
            }
        }
        return resItem;
    }

    private void observeInsightLayout() {
        if (FirebaseManager.getInstance().getBaseFirebase() == null) {
            return;
        }

        Firebase base = FirebaseManager.getInstance().getBaseFirebase().child("insights_ui");

        base.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Set before the conversion, so it stays true even if parsing throws and
                    // nothing is saved. If the read is cancelled it stays false, and opening a
                    // chart then shows the unreachable dialog.
                    mHasInsightsLayout = true;
                    Gson gson = new Gson();
                    Map<String, Object> map = (Map<String, Object>) snapshot.getValue();
                    String json = gson.toJson(map);
                    EdynApp.getInstance().savePref("insights_layout", json);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse the received insights", e);
                }

            }

            @Override
            public void onCancelled(FirebaseError error) {

            }
        });
    }

    private void updateDeviceStatus() {
        // The button is hidden only when online with no warning. When offline it always shows the
        // no-connectivity text, whatever the status. When online with a warning it shows that
        // item's summary. Showing it resets the alpha that getBitmap lowered.
        boolean networkActive = NetworkUtil.isReachable(getActivity());
        DeviceStatusItem statusItem = mostImportantStatusItemForGarden();

        if (statusItem == null && networkActive) {
            mWarningBtn.setVisibility(View.INVISIBLE);
        } else {

            if (networkActive) {
                mWarningBtn.setText(statusItem.getSummary());
            } else {
                mWarningBtn.setText(R.string.failure_dash_no_connectivity);
            }
            mWarningBtn.setVisibility(View.VISIBLE);
            mWarningBtn.setAlpha(1.0f);
        }
    }

    /**
     * Returns an empty string when there is no current garden or its current time is empty;
     * otherwise it returns the formatted time from lastUpdatedOn.
     */
    private String lastUpdatedTimeText() {
        String strDate = "";
        if (EdynApp.getInstance().getCurrentGarden() != null) {
            if (TextUtils.isEmpty(EdynApp.getInstance().getCurrentGarden().getCurrentTime())) {
                return strDate;
            }

            String localizedTimeString = lastUpdatedOn();

            if (!TextUtils.isEmpty(EdynApp.getInstance().getCurrentGarden().getCurrentTime())) {
                strDate = localizedTimeString;
            }
        }
        return strDate;
    }
}
