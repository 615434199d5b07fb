/*
 * Runs the blink-up step in which the user picks the garden a sensor or valve will join, and asks
 * for location permission before the step can advance. The list shows eligible gardens first,
 * flagged true, then the ones that are not eligible, flagged false. It preselects the garden id
 * stored earlier in UpdateManager.gardenMetaData. A click only updates selectedGardenId. The first
 * time blinkMoveNextStep runs, it writes the id back to that map, starts the permission request
 * and returns false. onPermissionRequestComplete then sets a flag and calls the host activity's
 * handleAction, so a later call returns true.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.DeviceBlinkUpStepsActivity;
import com.normefen.apps.edyn.adapters.DeviceGardenAdapter;
import com.normefen.apps.edyn.common.EdynGeolocation;
import com.normefen.apps.edyn.common.Util;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenDevice;
import com.normefen.apps.edyn.models.IMoveToNextStep;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ConnectDeviceFragment extends ListFragment implements IMoveToNextStep,
        EdynGeolocation.OnPermissionRequestCompleteListener {

    /**
     * blinkMoveNextStep logs -1 as the add-new-garden choice. The value lasts until
     * onActivityCreated sets it from the preselected row.
     */
    private String selectedGardenId = "-1";
    private DeviceGardenAdapter mAdapter;

    /**
     * Replaced in onCreateView from the deviceType argument; onCreateView runs before
     * onActivityCreated, which reads this value for the eligibility queries.
     */
    private GardenDevice.DeviceType mDeviceType = GardenDevice.DeviceType.sensor;

    /**
     * Set once the permission request reports back and never cleared, so later blinkMoveNextStep
     * calls return true straight away.
     */
    private boolean requestingLocationCompleted = false;

    /**
     * position and count drive the progress bar; deviceType is stored by name because onCreateView
     * parses it back with valueOf.
     */
    public static Fragment newInstance(GardenDevice.DeviceType deviceType, int position, int count){

        Fragment fragment = new ConnectDeviceFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("count", count);
        args.putString("deviceType", deviceType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new DeviceGardenAdapter();
        setListAdapter(mAdapter);

        // get all the gardens based on status
        List<Pair<Garden, Boolean>> data = new ArrayList<>();
        List<String> gIDs = GardenDevice.getEligibleGardens(EdynApp.getInstance(), mDeviceType);
        List<Garden> eligibleGardens = Garden.getGardens(gIDs);
        for (Garden garden : eligibleGardens) {
            data.add(new Pair<>(garden, true));
        }

        List<Garden> notEligibleGardens = Garden.getGardens(GardenDevice.getNotEligibleGardens(EdynApp.getInstance(), mDeviceType));
        for (Garden garden : notEligibleGardens) {
            data.add(new Pair<>(garden, false));
        }
        mAdapter.setData(data);

        // Initialize the list view cursor to the correct position: either default garden or the selected garden
        String gardenId = (String) UpdateManager.getInstance().gardenMetaData.get("id");
        // An empty or unmatched id checks row 0, "Add new garden", and selects it.
        int position = findGardenPosition(gardenId);
        // Seeds selectedGardenId so that continuing without a click keeps the preselected garden.
        selectedGardenId = mAdapter.getItem(position).first.getGid();
        getListView().setItemChecked(position, true);
    }

    /**
     * Returns the index of the first row whose garden id equals gardenId, or 0 when none does; a
     * null id matches no row.
     */
    private int findGardenPosition(String gardenId) {
        int i = 0;
        int position = 0;
        for (i = 0; i < mAdapter.getCount(); i++) {
            Garden garden = mAdapter.getItem(i).first;
            if (garden.getGid().equals(gardenId)) {
                position = i;
                break;
            }
        }
        Timber.d("BU The position of the garden %s is %d",gardenId, position);

        return position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mDeviceType = GardenDevice.DeviceType.valueOf(getArguments().getString("deviceType", ""));
        // The valve type gets the valve layout; every other type uses the sensor layout.
        int layout = R.layout.fragment_connect_valve;
        if(mDeviceType != GardenDevice.DeviceType.valve){
            layout = R.layout.fragment_connect_sensor;
        }

        View rootView = inflater.inflate(layout, container, false);

        Button actionButV = ((Button) rootView.findViewById(R.id.actionButV));
        actionButV.setText(R.string.CONTINUE);
        actionButV.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.makeSelectorFromDrawable(getResources(), actionButV.getCompoundDrawables()[2]), null);
        actionButV.setEnabled(true);

        Bundle args = getArguments();
        int position = args.getInt("position");
        // Progress is (position + 1) * 100 / count in integer math: position 1 of 4 gives 50,
        // position 0 of 3 gives 33. count must not be 0.
        int count = args.getInt("count");
        ((ProgressBar) rootView.findViewById(R.id.progressBarV)).setProgress((position + 1) * 100 / count);

        ((Button) rootView.findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((TextView) rootView.findViewById(R.id.titleV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        ((TextView) rootView.findViewById(R.id.subTitleV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        actionButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A click only changes the field; the choice reaches gardenMetaData when blinkMoveNextStep
        // runs.
        Garden selectedGarden = mAdapter.getItem(position).first;
        selectedGardenId = selectedGarden.getGid();
    }

    @Override
    public boolean blinkMoveNextStep() {
        boolean needToMoveNextStep = true;
        // store the selected garden id in UpdateManager, also when the step is taken again
        UpdateManager.getInstance().gardenMetaData.put("id", selectedGardenId);
        if(!requestingLocationCompleted){  // check if the location request has completed
            if("-1".equals(selectedGardenId)) {
                Timber.i("BU MoveNextStep Add new garden selected");
            } else {
                Timber.i("BU MoveNextStep Garden " + selectedGardenId + " selected");
            }
            // request location permission; the step continues once it completes
            EdynGeolocation.getInstance().requestingPermissionWithCompletionHander(getActivity(), this);
            // Returning false holds the step until onPermissionRequestComplete calls handleAction
            // on the host.
            needToMoveNextStep = false;
        }

        return needToMoveNextStep;
    }

    @Override
    public void onPermissionRequestComplete(Activity activity) {
        // Set before handleAction runs, so a blinkMoveNextStep call made from it returns true. The
        // cast below needs the host to be a DeviceBlinkUpStepsActivity.
        requestingLocationCompleted = true;
        // the location permission status has returned.
        if (activity!=null) {
            ((DeviceBlinkUpStepsActivity) activity).handleAction(null);
        } else {
            Timber.i("Activity is not yet created.");
        }
    }
}
