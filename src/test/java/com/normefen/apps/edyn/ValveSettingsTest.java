/*
 * Tests of the valve settings screen's three switches: valve, smart watering and rain skip. A
 * switch tapped on must reach both the backend and the locally kept setting. Turning the valve off
 * dims rain skip and makes a touch on it show an explanation. Without a sensor in the garden,
 * smart watering explains why it stays off. If the backend refuses a change, the switch flips
 * back.
 */
package com.normefen.apps.edyn;

import com.kyleduo.switchbutton.SwitchButton;
import com.normefen.apps.edyn.activities.ValveSettingsActivity;
import com.normefen.apps.edyn.models.ValveSetting;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ValveSettingsTest extends ValveTest {

    /**
     * Prefix of the valve's settings node on the backend, ending in a slash so a field name can
     * follow.
     */
    private static final String SETTINGS = "valves/v1/settings/" + VALVE + "/";

    @Test
    public void theSwitchesPutTheSettingsKeptLocallyAndTheValveOffExplainsTheOthers() throws Exception {
        final ValveSettingsActivity settings = openSettings();
        final SwitchButton valve = (SwitchButton) settings.findViewById(R.id.valveSwitchV);
        final SwitchButton smart = (SwitchButton) settings.findViewById(R.id.valveSmartWateringSwitch);
        SwitchButton rain = (SwitchButton) settings.findViewById(R.id.valveWateringSwitchV);
        // The seed starts with the valve and rain skip on and smart watering off.
        assertTrue(valve.isChecked() && rain.isChecked() && !smart.isChecked());

        smart.performClick();
        waitUntil("smart watering on", () -> Boolean.TRUE.equals(sServer.get(SETTINGS + "smartEnabled"))
                && ValveSetting.getValveSetting(settings, VALVE).isSmartEnabled());
        valve.performClick();
        waitUntil("the valve off", () -> Boolean.FALSE.equals(sServer.get(SETTINGS + "valveEnabled"))
                && !ValveSetting.getValveSetting(settings, VALVE).isValveEnabled());
        // With the valve off, rain skip is drawn at half alpha.
        assertEquals(0.5f, rain.getAlpha(), 0f);
        // Sent as touch events, because the explanation comes from the switch's touch path, not
        // from performClick.
        touch(rain);
        assertEquals(settings.getString(R.string.SMART_WATERING_VALVE_DISABLED), explanation());
        // Neither rain skip nor smart watering changed state when the valve was turned off.
        assertTrue(rain.isChecked());
        assertTrue(smart.isChecked());
    }

    @Test
    public void smartWateringInAGardenWithoutASensorExplainsWhy() throws Exception {
        // Removing the garden's sensor device makes smart watering need a sensor.
        sServer.set("users_gardens/u-001/g-001/devices/sns-001", null);
        ValveSettingsActivity settings = openSettings();
        SwitchButton smart = (SwitchButton) settings.findViewById(R.id.valveSmartWateringSwitch);
        touch(smart);
        assertEquals(settings.getString(R.string.SMART_WATERING_NEED_SENSOR), explanation());
        assertFalse(smart.isChecked());
    }

    @Test
    public void aRefusedSwitchGoesBack() throws Exception {
        ValveSettingsActivity settings = openSettings();
        final SwitchButton smart = (SwitchButton) settings.findViewById(R.id.valveSmartWateringSwitch);
        sServer.expireSessions();
        smart.performClick();
        // The switch flips at once, before the backend answers; the refusal then turns it back.
        assertTrue(smart.isChecked());
        waitUntil("the switch back off", () -> !smart.isChecked());
    }
}
