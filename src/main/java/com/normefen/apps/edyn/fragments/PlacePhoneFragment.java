package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.models.GardenDevice;

/**
 * Blink-up step asking the user to hold the phone against the device's light reader. The host
 * starts the flash when the action button is tapped.
 */
public class PlacePhoneFragment extends Fragment {

    public static Fragment newInstance(GardenDevice.DeviceType deviceType, int position, int count) {
        Fragment fragment = new PlacePhoneFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("count", count);
        args.putString("deviceType", deviceType.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_place_phone, container, false);

        Bundle args = getArguments();
        ((ProgressBar) rootView.findViewById(R.id.progressBarV)).setProgress((args.getInt("position") + 1) * 100 / args.getInt("count"));

        TextView titleV = (TextView) rootView.findViewById(R.id.titleV);
        TextView subTitleV = (TextView) rootView.findViewById(R.id.subTitleV);
        if (GardenDevice.DeviceType.valueOf(args.getString("deviceType", "")) == GardenDevice.DeviceType.valve) {
            titleV.setText(R.string.pair_place_phone_valve_title);
            subTitleV.setText(R.string.pair_place_phone_valve_subtitle);
        } else {
            titleV.setText(R.string.pair_place_phone_title);
            subTitleV.setText(R.string.pair_place_phone_subtitle);
        }

        titleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaLight());
        subTitleV.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) rootView.findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) rootView.findViewById(R.id.helpV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) rootView.findViewById(R.id.actionButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        return rootView;
    }
}
