/*
 * Shows the first add-plant step. The plant is named by the host activity's plantId intent extra
 * and is shown with its image and an Add <name> to line, followed by the name of the default
 * garden. The app's fonts are applied to these texts and to the two buttons.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.Plant;

public class AddPlantStartingInfoFragment extends Fragment {

    private final static String TAG = AddPlantStartingInfoFragment.class.getSimpleName() + " [EDYN] ";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, " [onCreateView] ");
        View rootView = inflater.inflate(R.layout.fragment_add_plant_starting_info, container, false);

        // get the information
        TextView infoAdd = (TextView) rootView.findViewById(R.id.add_plant_starting_info_add);
        TextView gardenName = (TextView) rootView.findViewById(R.id.add_plant_starting_info_garden_name);

        // get the plant info
        String plantId = getActivity().getIntent().getStringExtra("plantId");
        // An unknown or missing id gives no plant, so the image and the add line keep what the
        // layout sets.
        Plant plant = Plant.getPlant(plantId, getActivity());
        if( plant != null){

            EdynApp.getInstance().getImageLoader().displayImage(plant.getImageUrl(),
                    (ImageView)rootView.findViewById(R.id.add_plant_starting_info_plantDetailsImage),
                    EdynApp.getInstance().getDisplayOptions());
        }

        if (plant != null) {
            // For a plant named Basil the line reads Add Basil to , and the garden name is filled
            // into a separate view.
            infoAdd.setText("Add " + plant.getName() + " to ");
        }
        // Without a default garden the garden name keeps its layout default.
        Garden garden = Garden.getDefaultGarden(getActivity());
        if (garden != null) {
            gardenName.setText(garden.getName());
        }

        // set font
        infoAdd.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        gardenName.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

        // textView1 and textView3 are the continue and go-back buttons; this method only gives
        // them a font and sets no click handling on them.
        final TextView buttonContinue = (TextView) rootView.findViewById(R.id.textView1);
        final TextView buttonGoBack = (TextView) rootView.findViewById(R.id.textView3);

        buttonContinue.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        buttonGoBack.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        return rootView;
    }

}
