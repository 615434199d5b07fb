/*
 * Shows one valve's watering status and routes to the screens that edit it. onCreate reads the
 * valve id and sensor flag from the arguments, loads the valve settings and picks the timezone.
 * onCreateView wires the two WateringView panels and the two buttons to activities, passing the
 * valve id to each. Between onResume and onPause the fragment listens on the default EventBus.
 * Sync notifications for this valve reload the settings or the last, current or next watering,
 * always on the UI thread.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.OneOffWateringActivity;
import com.normefen.apps.edyn.activities.WaterScheduleActivity;
import com.normefen.apps.edyn.activities.WateringsListActivity;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.UpcomingWatering;
import com.normefen.apps.edyn.models.ValveSetting;
import com.normefen.apps.edyn.views.WateringView;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.ionicons_typeface_library.Ionicons;

import de.greenrobot.event.EventBus;

import java.util.TimeZone;

public class ValveFragment extends Fragment
{
    private String mValveId, mGardenId;
    /**
     * Rebuilt by refreshValveSettings on create, on resume and on each settings sync, so it is
     * non-null once onCreate has run.
     */
    private ValveSetting valveSetting;
    private WateringView mLastWateringInfo, mNextWateringInfo;
    private Button mAddSingleWateringButV, mEditScheduleButV;
    /**
     * Resolved once in onCreate and passed to both WateringView panels so event times render in
     * the garden's zone.
     */
    private TimeZone mTimezone;
    private boolean mHasSensor;

    public final static String
            NO_SENSOR = "no_sensor",
            NO_LOCATION = "no_location";

    public ValveFragment() {
        // Required empty public constructor
    }

    /**
     * The argument keys written here must match the ones onCreate reads back.
     */
    public static Fragment newInstance(String gardenId, String deviceId, boolean hasSensor) {
        Fragment fragment = new ValveFragment();
        Bundle args = new Bundle();
        args.putString("gardenId", gardenId);
        args.putString("deviceId", deviceId);
        args.putBoolean("garden_has_sensor", hasSensor);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mValveId = getArguments().getString("deviceId");
        mGardenId = getArguments().getString("gardenId");
        mHasSensor = getArguments().getBoolean("garden_has_sensor");

        // Needs mValveId and mHasSensor already read from the arguments above.
        refreshValveSettings();

        // Taken from the garden the app currently has selected, not looked up from the gardenId
        // argument.
        String tz = EdynApp.getInstance().getCurrentGarden().getTimezone();

        mTimezone = Util.getTimezone(tz);
    }

    private void refreshValveSettings() {
        // A stored setting for this valve wins; the defaults below apply only when none is saved
        // yet.
        valveSetting = ValveSetting.getValveSetting(getActivity(), mValveId);
        if (valveSetting == null) {
            // Default values
            valveSetting = new ValveSetting();
            valveSetting.setDeviceId(mValveId);
            valveSetting.setValveEnabled(true);
            valveSetting.setRainSkipEnabled(true);
            valveSetting.setSmartAvailable(true);
        }
        // A garden without a sensor turns smart watering off whatever the stored or default value
        // says.
        if (!mHasSensor) {
            valveSetting.setSmartDisabledReason(NO_SENSOR);
            valveSetting.setSmartAvailable(false);
        }

        // If the device record is missing, rain-skip availability keeps its stored or default
        // value.
        Device device = Device.getDevice(EdynApp.getInstance(), mValveId);

        if (device != null) {
            valveSetting.setRainSkipAvailable(deviceHasLocation(device));
            valveSetting.setRainSkipDisabledReason(NO_LOCATION);
        }
    }

    private boolean deviceHasLocation(Device device) {
        // Both coordinates must be non-zero: latitude 0 with longitude 12 counts as having no
        // location.
        return device.getLatitude() != 0 && device.getLongitude() != 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with the unregister in onPause, so no events
        // reach a paused fragment.
        EventBus.getDefault().register(this);

        // Reloads what may have changed while another screen was in front.
        onSettingsChanged();

        nextWatering();
        lastWatering();
    }

    private void lastWatering() {
        onLastWatering();
    }

    private void nextWatering() {
        onNextWatering();
    }

    private void happeningWatering() {
        onNextWatering();
    }

    /**
     * Called by EventBus, possibly off the main thread; the work is posted to the UI thread
     * because it touches views. Events arriving after the fragment is detached are dropped.
     */
    public void onEvent(final NotificationName name) {

        final Activity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doOnEvent(name);
                }
            });
        }
    }

    private void doOnEvent(NotificationName name) {
        // Each check also requires the notification message to equal this valve id, so syncs for
        // other valves are ignored.
        if (name.getName() == NotificationName.Name.kNotificationValveSettingSynced &&
                mValveId.equals(name.getMessage())) {
            onSettingsChanged();
        }

        // This chain is separate from the settings check above, so one notification can trigger at
        // most one settings refresh plus one watering refresh.
        if (name.getName() == NotificationName.Name.kNotificationUpComingEventManagerSynced &&
                mValveId.equals(name.getMessage())) {
            nextWatering();
        }
        else if (name.getName() == NotificationName.Name.kNotificationLastEventManagerSynced &&
                mValveId.equals(name.getMessage())) {
            lastWatering();
        }
        else if (name.getName() == NotificationName.Name.kNotificationHappeningEventManagerSynced &&
                mValveId.equals(name.getMessage())) {
            // A watering in progress shares the next-watering panel, so it goes through the same
            // refresh.
            happeningWatering();
        }
    }

    private void onSettingsChanged() {
        refreshValveSettings();
        updateUi();
    }

    private void updateUi() {
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_valve,
                container, false);

        mNextWateringInfo = (WateringView) rootView.findViewById(R.id.next_watering_info);
        mLastWateringInfo = (WateringView) rootView.findViewById(R.id.last_watering_info);

        mNextWateringInfo.setActionButListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event type extra tells the list screen to show upcoming waterings for this
                // valve.
                startActivity(new Intent(v.getContext(), WateringsListActivity.class).
                        putExtra("deviceId", mValveId).
                        putExtra("wateringEventType",
                        UpcomingWatering.WateringEventType.kWateringTypeUpcoming));
            }
        });

        mLastWateringInfo.setActionButListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same list screen, here asked for past waterings.
                startActivity(new Intent(v.getContext(), WateringsListActivity.class).
                        putExtra("deviceId", mValveId).
                        putExtra("wateringEventType",
                        UpcomingWatering.WateringEventType.kWateringTypePast));
            }
        });

        mNextWateringInfo.setTitleLbl(getString(R.string.next_watering));
        mNextWateringInfo.setActionButLbl(getString(R.string.upcoming_waterings));

        mLastWateringInfo.setTitleLbl(getString(R.string.last_watering));
        mLastWateringInfo.setActionButLbl(getString(R.string.past_waterings));

        mAddSingleWateringButV = (Button) rootView.findViewById(R.id.addSingleWateringButV);
        mEditScheduleButV = (Button) rootView.findViewById(R.id.editScheduleButV);

        mAddSingleWateringButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mEditScheduleButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        // One context and one padding value are shared by both button icons so they render alike.
        Context ctx = mAddSingleWateringButV.getContext();
        IconicsDrawable addOneOffIcon = new IconicsDrawable(ctx).
                icon(Ionicons.Icon.ion_plus).
                color(Color.WHITE).alpha(0xB3).sizeDp(18);

        IconicsDrawable editScheduleIcon = new IconicsDrawable(ctx).
                icon(Ionicons.Icon.ion_loop).
                color(Color.WHITE).alpha(0xB3).sizeDpX(18).sizeDpY(24);

        int padding = Util.applyDimension(8, getResources());

        mAddSingleWateringButV.setCompoundDrawablePadding(padding);
        mEditScheduleButV.setCompoundDrawablePadding(padding);

        // The icon sits at the end of the button text, in the right slot.
        mAddSingleWateringButV.setCompoundDrawablesWithIntrinsicBounds(null, null, addOneOffIcon, null);
        mEditScheduleButV.setCompoundDrawablesWithIntrinsicBounds(null, null, editScheduleIcon, null);

        mAddSingleWateringButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), OneOffWateringActivity.class)
                        .putExtra("deviceId", mValveId));
            }
        });

        mEditScheduleButV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEditSchedule();
            }
        });

        return rootView;

    }

    private void doEditSchedule() {

        // While smart watering is on, the user gets a warning instead of the manual schedule
        // editor.
        if (valveSetting.isSmartEnabled()) {
            Util.showSmartEnableWarning(getActivity());
        }
        else {
            startActivity(new Intent(getActivity(), WaterScheduleActivity.class)
                    .putExtra("deviceId", mValveId));
        }
    }

    private void onLastWatering() {
        // The panel is hidden when the valve has no past watering and shown again as soon as one
        // exists.
        UpcomingWatering watering = UpcomingWatering.lastWateringForValve(mValveId);
        if (watering != null) {
            mLastWateringInfo.setWateringEvent(watering, mTimezone);
            mLastWateringInfo.setVisibility(View.VISIBLE);
        }
        else
            mLastWateringInfo.setVisibility(View.GONE);
    }

    private void onNextWatering() {
        // A watering in progress takes precedence over the next scheduled one and changes the
        // panel title to watering now or paused. If neither exists, the panel keeps whatever it
        // last showed.
        UpcomingWatering watering = UpcomingWatering.currentWateringForValve(mValveId);
        if (watering != null) {
            mNextWateringInfo.setTitleLbl(getString(getHappeningWateringTitle(watering)));
            mNextWateringInfo.setWateringEvent(watering, mTimezone);
        }
        else {
            watering = UpcomingWatering.nextWateringForValve(mValveId);
            if (watering != null) {
                mNextWateringInfo.setTitleLbl(getString(R.string.next_watering));
                mNextWateringInfo.setWateringEvent(watering, mTimezone);
            }
        }

    }

    /**
     * Returns the paused title for a failing watering and the watering-now title for any other.
     */
    public static int getHappeningWateringTitle(UpcomingWatering watering) {
        int titleId = R.string.watering_now;

        if (watering.isFailingWatering()) {
            titleId = R.string.watering_paused;
        }

        return titleId;
    }
}
