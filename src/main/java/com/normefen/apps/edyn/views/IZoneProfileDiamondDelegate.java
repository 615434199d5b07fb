/*
 * Callbacks through which a ZoneProfileDiamondView reports its selection and asks for each
 * metric's label and warning flag and for the device name.
 */
package com.normefen.apps.edyn.views;

import com.normefen.apps.edyn.SensorConstants;

public interface IZoneProfileDiamondDelegate {

    void onViewSelected(ZoneProfileDiamondView view);

    String labelForMetric(ZoneProfileDiamondView view, SensorConstants.kSensorMetric metric);

    String deviceName(ZoneProfileDiamondView view);

    boolean metricHasWarning(ZoneProfileDiamondView view, SensorConstants.kSensorMetric metric);
}
