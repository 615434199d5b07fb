/*
 * Shows the rating layout and has no logic of its own. The view is inflated without being
 * attached, and the container attaches it.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.Log;

public final class RatingFragment extends Fragment {
  private static final String TAG = RatingFragment.class.getSimpleName() + " [EDYN] ";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, " RatingFragment  ");

    return inflater.inflate(R.layout.fragment_rating, container, false);
  }// onCreateView
}
