/*
 * Declares a platform Fragment subclass that adds no view or behaviour of its own.
 */
package com.normefen.apps.edyn.fragments;

import android.app.Fragment;

public class TimelineFragment extends Fragment {
}
