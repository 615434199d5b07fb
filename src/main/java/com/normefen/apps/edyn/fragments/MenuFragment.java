/*
 * Sets up the menu tab's three buttons. Each gets the condensed typeface and the same click
 * listener. The listener branches on the clicked view's id: two ids start their activities, and
 * anything else logs the user out through EdynApp.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.common.Log;

/**
 * Dashboard tab with the device profiles list, adding a device and logging out.
 */
public class MenuFragment extends Fragment {

    private static final String TAG = MenuFragment.class.getSimpleName() + " [EDYN] ";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, " [onCreateView] ");
        View rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, " [onClick] " + v.getId());
                // Ids from the R class are compared with if-else because they may not be
                // compile-time constants in a switch.
                if (v.getId() == R.id.deviceProfilesButV) {
                    startActivity(new Intent(getActivity(), DeviceProfilesActivity.class));
                } else if (v.getId() == R.id.addDeviceButV) {
                    startActivity(new Intent(getActivity(), ChooseDeviceActivity.class));
                } else {
                    EdynApp.getInstance().logout(getActivity());
                }
            }
        };
        // Each id must be in the fragment_menu layout, since the view found for it is cast and
        // used without a null check.
        for (int id : new int[] {R.id.deviceProfilesButV, R.id.addDeviceButV, R.id.logoutButV}) {
            Button button = (Button) rootView.findViewById(id);
            button.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
            button.setOnClickListener(listener);
        }
        return rootView;
    }
}
