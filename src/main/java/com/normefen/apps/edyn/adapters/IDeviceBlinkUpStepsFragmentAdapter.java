/*
 * Contract for a step pager adapter: toggle garden-info steps, switch to Wi-Fi steps, fetch
 * fragments.
 */
package com.normefen.apps.edyn.adapters;

import android.app.Fragment;

public interface IDeviceBlinkUpStepsFragmentAdapter {

  void addGardenInfo();

  void removeGardenInfo();

  void setChangeWifiSteps();

  Fragment getRegisteredFragment(int position);

  int getCount();

  int getConnectWifiStep();

}
