/*
 * Plain holder of an alert's title, message and icon.
 */
package com.normefen.apps.edyn.models;

import com.mikepenz.iconics.typeface.IIcon;

public class WateringState {
    public String alertTitle;
    public String alertMsg;
    public IIcon icon;
}
