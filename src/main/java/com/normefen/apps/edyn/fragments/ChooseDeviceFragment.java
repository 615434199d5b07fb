/*
 * Shows the device choice screen. It has a grid of device types from DevicesGridAdapter, and the
 * logged-in label followed by the current user's name or, when there is no name, their email. A
 * logout button is swapped for a close button unless the host intent sets login_Activity to true.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.DevicesGridAdapter;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.User;

public class ChooseDeviceFragment extends Fragment {

    private final static String TAG = ChooseDeviceFragment.class.getSimpleName() + " [EDYN] ";

    private View closeButV;
    private Button logoutButV;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, " [onCreateView] ");
        View rootView = inflater.inflate(R.layout.fragment_choose_device, container, false);
        TextView loggedInV = (TextView)rootView.findViewById(R.id.loggedInV);

        User currentUser = User.currentUser(inflater.getContext().getApplicationContext());
        // With no current user the label keeps the text from the layout.
        if (currentUser != null) {
            if (currentUser.getName() != null) {
                loggedInV.setText(getActivity().getResources().getString(R.string.logged_in_as) + currentUser.getName());
            } else {
                loggedInV.setText(getActivity().getResources().getString(R.string.logged_in_as) + currentUser.getEmail());
            }
        }

        ((GridView)rootView.findViewById(R.id.gridV)).setAdapter(new DevicesGridAdapter());

        ((TextView)rootView.findViewById(R.id.titleV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        loggedInV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        // Both button views are kept in fields because onActivityCreated, which runs after this
        // method, picks which one is visible.
        logoutButV = ((Button)rootView.findViewById(R.id.logoutButV));
        logoutButV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        closeButV = rootView.findViewById(R.id.closeButV);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing extra counts as false, so the logout button is hidden whenever the extra is
        // absent or false.
        if (!getActivity().getIntent().getBooleanExtra("login_Activity", false)) {
            logoutButV.setVisibility(View.GONE);
            closeButV.setVisibility(View.VISIBLE);
        }
    }
}
