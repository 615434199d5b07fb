/*
 * Fills the upper part of a plant detail screen from one plant, with its image, name, botanical
 * name and a read-only rating. The plant id comes from the hosting activity's launch intent. The
 * plant is looked up with Plant.getPlant. The title fonts are set whether or not a plant was
 * found.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.models.Plant;
import com.normefen.apps.edyn.views.EdynRatingBar;

public final class PlantDetailsUpperFragment extends Fragment {
  private static final String TAG = PlantDetailsUpperFragment.class.getSimpleName() + " [EDYN] ";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, " [onCreateView]  ");

    View view = inflater.inflate(R.layout.fragment_plant_details_upper, container, false);

    TextView mainTitle = (TextView) view.findViewById(R.id.plant_details_upper_fragment_mainTitle);
    TextView subTitle = (TextView) view.findViewById(R.id.plant_details_upper_fragment_subTitle);

    // The id is read from the activity's intent, not from fragment arguments, so the hosting
    // activity must be started with a "plantId" extra; without it the id passed on is null.
    String plantId = getActivity().getIntent().getStringExtra("plantId");
    Plant plant = Plant.getPlant(plantId, getActivity());

    // With no plant found, the image, titles and rating keep whatever the layout gives them.
    if (plant != null) {
      EdynApp.getInstance().getImageLoader().displayImage(plant.getImageUrl(), (ImageView) view.findViewById(R.id.plant_details_upper_fragment_plantDetailsImage),
          EdynApp.getInstance().getDisplayOptions());


      mainTitle.setText(plant.getName());
      subTitle.setText(plant.getBotanicalName());

      EdynRatingBar ratingBarV = (EdynRatingBar) view.findViewById(R.id.ratingBar);
      ratingBarV.setRating(plant.getRating());
      // Indicator mode makes the bar display the rating without letting the user change it.
      ratingBarV.setIsIndicator(true);

    }

    mainTitle.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());

    subTitle.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
    // Reapplies the condensed typeface just set with the ITALIC style, so this line must stay
    // after the previous one.
    subTitle.setTypeface(subTitle.getTypeface(), Typeface.ITALIC);


    return view;
  }// onCreateView
}
