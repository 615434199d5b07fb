/*
 * Overview tab; all of its behaviour comes from PlantDetailsLowerFragment.
 */
package com.normefen.apps.edyn.fragments;

public class PlantDetailsLowerOverviewFragment extends PlantDetailsLowerFragment {
}
