/*
 * Milestones tab; all of its behaviour comes from PlantDetailsLowerFragment.
 */
package com.normefen.apps.edyn.fragments;

public class PlantDetailsLowerMilestonesFragment extends PlantDetailsLowerFragment {
}
