package com.normefen.apps.edyn.fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.SensorConstants;
import com.normefen.apps.edyn.adapters.SwitchDeviceAdapter;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.GardenStatusItem;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.views.IZoneProfileDiamondDelegate;
import com.normefen.apps.edyn.views.ZoneProfileDiamondView;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list of the gardens that have at least one sensor or valve. Each diamond view's tag
 * is an index into mGardens, and the delegate callbacks resolve their garden through it. Selecting
 * a garden makes it the default one.
 */
public class SwitchDeviceFragment extends Fragment implements IZoneProfileDiamondDelegate {

    private static final String TAG = SwitchDeviceFragment.class.getSimpleName()+ " [EDYN] ";
    private List<SwitchDeviceAdapter.MyGarden> mGardens = new ArrayList<>();

    private LinearLayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;
    private SwitchDeviceAdapter mSwitchDeviceAdapter;
    /**
     * Position in mGardens of the default garden, scrolled to when the enter animation ends. It
     * stays 0 if the default garden is not listed.
     */
    private int mCurrentGardenIndex;


    public static Fragment newInstance() {
        SwitchDeviceFragment fragment = new SwitchDeviceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SwitchDeviceFragment() {
    }

    /**
     * @param view the view to get device name of
     * @return A String with the device name
     */
    @Override
    public String deviceName(ZoneProfileDiamondView view) {
        // The tag must be set to an Integer index, because unboxing a missing tag fails.
        int tag = (int) view.getTag();
        return mGardens.get(tag).garden.getName();
    }

    /**
     * Method to return the label for a metric shown for the view
     *
     * @param view   the view to get the metric label for
     * @param sensor the sensor metric to get label for
     * @return A String with the metric label
     */
    @Override
    public String labelForMetric(ZoneProfileDiamondView view, SensorConstants.kSensorMetric sensor) {
        int tag = (int) view.getTag();
        Garden g = mGardens.get(tag).garden;
        ForeignCollection<GardenStatusItem> gStatusItems = g.getStatus();

        return findLabelMetric(g, sensor, gStatusItems);
    }

    /**
     * Method to return whether the metric has a warning level in the given view
     *
     * @param view   the view to get the metric label for
     * @param sensor the sensor metric to get label for
     * @return true if the metric level starts with "too"
     */
    @Override
    public boolean metricHasWarning(ZoneProfileDiamondView view, SensorConstants.kSensorMetric sensor) {
        int tag = (int) view.getTag();
        Garden g = mGardens.get(tag).garden;
        ForeignCollection<GardenStatusItem> gStatusItems = g.getStatus();

        for (GardenStatusItem item : gStatusItems) {
            // Only an item for this metric and this garden counts, and the first match decides. A
            // null level means no warning.
            if (metricNameFor(sensor).equals(item.getMetric())) {
                if (g.getGid().equals(item.getGardenId())) {
                    return item.getLevel() != null ? item.getLevel().startsWith("too") : false;
                }
            }
        }
        return false;
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        Animator animator = super.onCreateAnimator(transit, enter, nextAnim);
        // When the base class gives no animator, load the transition resource here so that the
        // listener below can be attached.
        if (animator == null && nextAnim != 0) {
            animator = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
        }
        if (animator != null) {
            // Uses a hardware layer only while the animation runs. It is dropped again on end or
            // cancel.
            getView().setLayerType(View.LAYER_TYPE_HARDWARE, null);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (getView() != null) {
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                        // scroll to the selected garden after a short delay
                        mRecyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Runs 300 ms after the transition ends, so the list is laid out
                                // before scrolling to the default garden.
                                mRecyclerView.smoothScrollToPosition(mCurrentGardenIndex);
                            }
                        }, 300);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    if (getView() != null) {
                        getView().setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
        return animator;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_change_garden, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.HSV);
        // Tells RecyclerView that adapter changes do not alter its own size.
        mRecyclerView.setHasFixedSize(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // add a layout manager to our recycle view
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // setup garden views and data
        setupGardenViews();

        // bind an adapter to our recyclerview
        mSwitchDeviceAdapter = new SwitchDeviceAdapter(mGardens, this);
        // Built after setupGardenViews, so the adapter receives the filled list.
        mRecyclerView.setAdapter(mSwitchDeviceAdapter);
    }

    // Recycler view functionality
    // -------

    /**
     * Method called from recycle view when data is selected
     *
     * @param view the selected view
     */
    @Override
    public void onViewSelected(ZoneProfileDiamondView view) {
        // check if we selected a new garden or the one already selected
        int tag = (int) view.getTag();
        Garden garden = mGardens.get(tag).garden;
        String previousGardenId = EdynApp.getInstance().getPref("default_garden_key");
        // Reselecting the current default only goes back. Otherwise the preference is saved before
        // the event is posted, so subscribers that read it see the new id.
        if (garden.getGid().equals(previousGardenId)) {
            // Same garden selected, just go back
            getActivity().onBackPressed();
        } else {
            NotificationName.Name name = NotificationName.Name.kNotificationSelectedGardenChanged;
            EdynApp.getInstance().savePref("default_garden_key", garden.getGid());
            NotificationName event = new NotificationName(name);
            event.setMessage(garden.getGid());
            EventBus.getDefault().post(event);
        }

    }
    // -------

    // ---------------------
    // PRIVATE METHODS BLOCK
    // ---------------------

    /**
     * Find the level label of the metric for the given garden
     *
     * @return the level label, or an empty string if none is found
     */
    private String findLabelMetric(Garden g, SensorConstants.kSensorMetric sensor, ForeignCollection<GardenStatusItem> gStatusItems) {
        // The iterator is closed in finally, on the break path and on exceptions alike.
        CloseableIterator<GardenStatusItem> dbIterator = gStatusItems.closeableIterator();
        String label = "";
        try {
            while (dbIterator.hasNext()) {
                GardenStatusItem item = dbIterator.next();
                if (metricNameFor(sensor).equals(item.getMetric())) {
                    if (g.getGid().equals(item.getGardenId())) {
                        // A matching item with a null level makes the method return null, not the
                        // empty string.
                        label = item.getLevel();
                        break;
                    }
                }
            }
        } finally {
            try {
                dbIterator.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return label;
    }


    /**
     * Function to return the local name for a metric
     *
     * @param sensor the metric to get label for
     * @return A string with the metric label
     */
    private String metricNameFor(SensorConstants.kSensorMetric sensor) {
        return sensor.localName();
    }


    /**
     * Setup the garden views and data
     */
    private void setupGardenViews() {
        Log.d(TAG, " [setupGardenViews] ");
        // A view made anew lists the gardens afresh.
        mGardens.clear();
        // A null garden list leaves mGardens empty. The device list is scanned once per garden.
        List<Garden> gardens = Garden.getAllGardens(getActivity());
        List<GardenDevice> devices = GardenDevice.gardenDevices(getActivity());

        // iterate over each garden/zone
        if (gardens != null) {
            int gardenCount = gardens.size();

            Garden garden;
            boolean hasSensor;
            boolean hasValve;

            int index = 0;

            // Without a default garden none is marked and mCurrentGardenIndex stays as it is.
            Garden defaultGarden = Garden.getDefaultGarden(getActivity());

            boolean found = false;
            for (int i = 0; i < gardenCount; ++i) {
                garden = gardens.get(i);
                hasSensor = hasSensor(devices, garden.getGid());
                hasValve = hasValve(devices, garden.getGid());

                // Gardens with no sensor or valve are skipped and take no index, so index counts
                // positions in mGardens. E.g. gardens A (no devices), B and C, with C as the
                // default, give mCurrentGardenIndex 1.
                if (hasSensor || hasValve) {
                    if (!found && defaultGarden != null) {
                        if (garden.getGid().equals(defaultGarden.getGid())) {
                            mCurrentGardenIndex = index;
                            found = true;
                        }
                    }

                    mGardens.add(new SwitchDeviceAdapter.MyGarden(garden, hasSensor, hasValve));
                    index++;
                }
            }
        }
    }

    /**
     * Check if any of the device inside the list have valve inside a garden
     *
     * @return true if one of the device have valve
     */
    private boolean hasValve(List<GardenDevice> devices, String gId) {
        for (GardenDevice d : devices) {
            // Devices are matched to the garden by id, and gId must be non-null.
            if (gId.equals(d.getGardenId())) {
                if (d.isValve()) return true;
            }
        }
        return false;
    }

    /**
     * Check if any of the device inside the list have sensors a garden
     *
     * @return true if one of the device have sensors
     */
    private boolean hasSensor(List<GardenDevice> devices, String gId) {
        for (GardenDevice d : devices) {
            if (gId.equals(d.getGardenId())) {
                if (d.isSensor()) return true;
            }
        }
        return false;
    }
    // ---------------------

}
