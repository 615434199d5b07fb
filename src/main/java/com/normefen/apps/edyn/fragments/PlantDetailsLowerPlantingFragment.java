/*
 * Declares a fragment type that adds nothing to PlantDetailsLowerFragment's behaviour.
 */
package com.normefen.apps.edyn.fragments;

public class PlantDetailsLowerPlantingFragment extends PlantDetailsLowerFragment {
}
