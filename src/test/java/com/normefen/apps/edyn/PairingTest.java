/*
 * Walks a user through adding a sensor or valve: choosing it on the device grid, the paged pairing
 * steps, and the dashboard that follows. The steps live in a ViewPager whose adapter keeps its
 * registered fragments. step() finds the page on screen, and view(), tap(), back() and title() all
 * act on that page's views, idling after each click so the pager can move. Wi-Fi networks are fed
 * in by setting the shadow WifiManager's scan results and broadcasting the scan-done action. The
 * test server is read and written directly, to check what pairing stored and to change gardens
 * behind the app's back.
 */
package com.normefen.apps.edyn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.text.InputType;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.ChooseDeviceActivity;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.DeviceBlinkUpStepsActivity;
import com.normefen.apps.edyn.activities.PairingHelpActivity;
import com.normefen.apps.edyn.adapters.IDeviceBlinkUpStepsFragmentAdapter;
import com.normefen.apps.edyn.adapters.WifisAdapter;
import com.normefen.apps.edyn.common.EdynGeolocation;
import com.normefen.apps.edyn.fragments.ConnectDeviceFragment;
import com.normefen.apps.edyn.fragments.ConnectWifiFragment;
import com.normefen.apps.edyn.fragments.DeviceNameFragment;
import com.normefen.apps.edyn.fragments.GardenInfoFragment;
import com.normefen.apps.edyn.fragments.PlacePhoneFragment;
import com.normefen.apps.edyn.fragments.ValveInfoFragment;
import com.normefen.apps.edyn.models.DeviceProfileListItem;
import com.normefen.apps.edyn.models.Garden;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;

import blinkup.BlinkUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PairingTest extends AppTest {

    /** From the dashboard's menu tab: add a device, pick the one at {@code position} of the grid. */
    private DeviceBlinkUpStepsActivity addDevice(int position) throws Exception {
        // The add-device button sits on the third of the sliding tabs. The idle gives the tab
        // switch time to settle before that button is looked up.
        DashboardActivity dashboard = signIn();
        ((ViewGroup) dashboard.findViewById(R.id.sliding_tabs)).getChildAt(2).performClick();
        idle(500);
        dashboard.findViewById(R.id.addDeviceButV).performClick();
        ChooseDeviceActivity choose = next(dashboard, ChooseDeviceActivity.class);
        idle(100);
        ((ViewGroup) choose.findViewById(R.id.gridV)).getChildAt(position).findViewById(R.id.deviceV).performClick();
        return next(choose, DeviceBlinkUpStepsActivity.class);
    }

    static Fragment step(Activity steps) {
        ViewPager pager = (ViewPager) steps.findViewById(R.id.pager);
        // Returns the fragment the adapter registered for the pager's current position. It only
        // exists once the pager has created that page, which is why every click below is followed
        // by an idle.
        return ((IDeviceBlinkUpStepsFragmentAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem());
    }

    static View view(Activity steps, int id) {
        // Ids are looked up only in the current page's view, so the same id, such as actionButV,
        // resolves to a different button after every page change.
        return step(steps).getView().findViewById(id);
    }

    static void tap(Activity steps, int times) {
        // Each press re-reads the current page, so tap(steps, 6) presses whatever Continue six
        // successive pages show.
        for (int i = 0; i < times; i++) {
            view(steps, R.id.actionButV).performClick();
            idle(100);
        }
    }

    private static void back(Activity steps, int times) {
        for (int i = 0; i < times; i++) {
            view(steps, R.id.backButV).performClick();
            idle(100);
        }
    }

    /** The Wi-Fi scan ends with these networks. */
    private static void scan(ScanResult... networks) {
        // Called with no networks, the scan ends empty; this is how a scan that finds nothing is
        // produced after one that did.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(networks));
        // Setting the results alone changes nothing on screen; the broadcast is what the pairing
        // page reacts to.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(100);
    }

    static String title(Activity steps) {
        return ((TextView) view(steps, R.id.titleV)).getText().toString();
    }

    /** Answers a question of the garden or valve step. */
    private static void answer(Activity steps, int group, int child) {
        ExpandableListView list = (ExpandableListView) view(steps, R.id.lvExp);
        // The list takes a flat position, so the group and child are packed first and then
        // converted. The click passes no view and id 0.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /** The Wi-Fi scan finds two networks; the user picks the secured one and types its password. */
    static void pickNetwork(Activity steps, String password) {
        // Continue stays disabled until a scan has delivered networks.
        assertFalse(view(steps, R.id.actionButV).isEnabled());
        Context app = RuntimeEnvironment.getApplication();
        // One open network and one WPA2 network; only the secured one gets its password filled
        // below.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[ESS]", -50, 2412),
                ShadowScanResult.newInstance("GardenNet", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(100);
        assertTrue(view(steps, R.id.actionButV).isEnabled());
        ListView list = (ListView) view(steps, android.R.id.list);
        // Rows are matched by the SSID they show, not by position. The row is clicked and the
        // views settled before that same row's password field is filled.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("GardenNet".equals(((TextView) list.getChildAt(i).findViewById(R.id.ssidV)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle(100);
                ((EditText) list.getChildAt(i).findViewById(R.id.wifiPasswordV)).setText(password);
            }
        }
    }

    @Test
    public void aScanListShowsItsRowsAndThePasswordAsText() {
        WifisAdapter wifis = new WifisAdapter(Arrays.asList(
                ShadowScanResult.newInstance("GardenNet", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
        // The row is built straight from the adapter, with a bare ListView as parent and no screen
        // around it.
        View row = wifis.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        assertEquals("GardenNet", ((TextView) row.findViewById(R.id.ssidV)).getText().toString());
        ((CompoundButton) row.findViewById(R.id.showWifiPasswordV)).setChecked(true);
        // Checking show-password must switch the field to plain text. Masking with TYPE_MASK_CLASS
        // drops the variation bits, so only the class is compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) row.findViewById(R.id.wifiPasswordV)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void aSensorForANewGardenTakesEveryStepAndItsGardenOpensOnTheDashboard() throws Exception {
        DeviceBlinkUpStepsActivity steps = addDevice(0);
        // "Add new garden" is preselected; Continue asks for the location permission and waits.
        assertTrue(step(steps) instanceof ConnectDeviceFragment);
        tap(steps, 1);
        // Continue only requests the permission and stays on the same page. The request is
        // captured so its answer can be delivered by hand below.
        ShadowActivity.PermissionsRequest request = shadowOf(steps).getLastRequestedPermission();
        assertTrue(step(steps) instanceof ConnectDeviceFragment);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granting through the shadow app doesn't call the activity back, so the callback is
        // invoked with the captured request code and a granted result.
        steps.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(100);
        // Once permission is granted, the app's geolocation singleton must be registered as a
        // location-update listener.
        assertTrue(shadowOf((LocationManager) steps.getSystemService(Context.LOCATION_SERVICE))
                .getRequestLocationUpdateListeners().contains(EdynGeolocation.getInstance()));

        // An empty name is refused with the code's message.
        assertTrue(step(steps) instanceof DeviceNameFragment);
        tap(steps, 1);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With the name field empty, Continue shows this string as an alert and the page does not
        // move.
        assertEquals(string(R.string.sensor_provide_name_for_new_sensor), shadowOf(alert).getMessage().toString());
        alert.dismiss();
        assertTrue(step(steps) instanceof DeviceNameFragment);
        ((EditText) view(steps, R.id.deviceNameV)).setText("Herb bed");
        tap(steps, 1);

        // Continue waits for every garden answer.
        assertTrue(step(steps) instanceof GardenInfoFragment);
        // All three question groups need an answer: with only two answered, Continue stays off.
        // The answers chosen here reappear as garden_type container and soil_type potting in the
        // checks at the end.
        answer(steps, 0, 1);
        answer(steps, 1, 2);
        assertFalse(view(steps, R.id.actionButV).isEnabled());
        answer(steps, 2, 2);
        assertTrue(view(steps, R.id.actionButV).isEnabled());
        // Two presses: the question page's Continue and the one after it, which lands on the Wi-Fi
        // page.
        tap(steps, 2);

        assertTrue(step(steps) instanceof ConnectWifiFragment);
        pickNetwork(steps, "secret99");
        // Six more presses walk the instruction pages up to placing the phone.
        tap(steps, 6);
        assertTrue(step(steps) instanceof PlacePhoneFragment);

        // Help, then Try again: back at the Wi-Fi list.
        view(steps, R.id.helpV).performClick();
        PairingHelpActivity help = next(steps, PairingHelpActivity.class);
        help.findViewById(R.id.tryAgainButV).performClick();
        assertTrue(help.isFinishing());
        // The help screen's result isn't handed back on its own. It is delivered to the steps
        // activity with the help's intent and result code, which returns the steps to the Wi-Fi
        // page.
        shadowOf(steps).receiveResult(help.getIntent(), shadowOf(help).getResultCode(), null);
        idle(100);
        assertTrue(step(steps) instanceof ConnectWifiFragment);
        // The earlier network choice is still in place, as the BlinkUp checks below show, so the
        // same six presses reach placing the phone again without picking the network anew.
        tap(steps, 6);

        // This press starts the hand-over; the chosen network and password are then found in
        // BlinkUp's static fields.
        tap(steps, 1);
        assertEquals("GardenNet", BlinkUp.sSsid);
        assertEquals("secret99", BlinkUp.sPassword);
        // The sensor joins the account online; the success page waits for it to come through the sync.
        assertTrue(step(steps) instanceof PlacePhoneFragment);
        // Continue stays off until the sensor comes through the sync, which is why finish waits
        // for the success title.
        assertFalse(view(steps, R.id.actionButV).isEnabled());
        DashboardActivity dashboard = finish(steps);
        assertEquals("Herb bed", DashboardTest.text(dashboard.findViewById(R.id.gardenTxtV)));
        // The new garden's id isn't chosen by the test, so it is read from the default-garden
        // preference and used to look up what the server stored.
        String gardenId = EdynApp.getInstance().getPref("default_garden_key");
        Map<?, ?> meta = (Map<?, ?>) sServer.get("gardens-meta/" + gardenId);
        assertEquals("container", meta.get("garden_type"));
        assertEquals("potting", meta.get("soil_type"));
        assertEquals("Herb bed", ((Map<?, ?>) sServer.get("gardens/" + gardenId)).get("name"));
    }

    /** Waits for the success page, then Continue and Done: the dashboard opens on the paired garden. */
    DashboardActivity finish(Activity steps) throws Exception {
        final String success = string(R.string.BLINKUP_PAGE_7_TITLE);
        // The success title appears only once the device shows up, hence a wait on the title
        // rather than a fixed idle.
        waitUntil("the success page", () -> success.equals(title(steps)));
        tap(steps, 1);
        // Continue on the success page leads to one more page whose title is checked. Done there
        // finishes the steps activity and starts the dashboard.
        assertEquals(string(R.string.BLINKUP_PAGE_9_TITLE), title(steps));
        tap(steps, 1);
        assertTrue(steps.isFinishing());
        DashboardActivity dashboard = next(steps, DashboardActivity.class);
        DashboardTest.draw(dashboard);
        return dashboard;
    }

    private static void put(String path, String json) throws Exception {
        // Writes JSON straight to the test server over HTTP, appending .json to the path, so the
        // data arrives as if another client had changed it. Any status other than 200 fails the
        // test.
        HttpURLConnection put = (HttpURLConnection) new URL(sServer.getUrl() + path + ".json").openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(json.getBytes("UTF-8"));
        assertEquals(200, put.getResponseCode());
    }

    /** Front lawn, a second garden with its sensor, then a valve's steps, at the garden step. */
    private DeviceBlinkUpStepsActivity addValveWithFrontLawn() throws Exception {
        // A second garden with its sensor, linked to user u-001, so the garden step offers Front
        // lawn. The location permission is granted up front so Continue doesn't stop to ask.
        put("gardens/g-002", "{\"id\":\"g-002\",\"name\":\"Front lawn\",\"device\":\"sns-002\"}");
        put("users_gardens/u-001/g-002", "{\"devices\":{\"sns-002\":{\"deviceType\":\"sensor\",\"linked\":true}}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return addDevice(1);
    }

    /** A valve for an existing garden: its steps up to placing the phone. */
    private DeviceBlinkUpStepsActivity valveForAnExistingGarden() throws Exception {
        DeviceBlinkUpStepsActivity steps = addValveWithFrontLawn();
        // Row 0 holds the add-new-garden entry, so Front lawn is expected at row 1.
        ListView gardens = (ListView) view(steps, android.R.id.list);
        assertEquals("Front lawn", ((TextView) gardens.getChildAt(1).findViewById(R.id.gardenName)).getText().toString());
        gardens.performItemClick(gardens.getChildAt(1), 1, 1);
        tap(steps, 1);

        // The name and garden questions are skipped, the valve question stays; Continue waits for its answer.
        assertTrue(step(steps) instanceof ValveInfoFragment);
        assertFalse(view(steps, R.id.actionButV).isEnabled());
        answer(steps, 0, 1);
        // Two presses again, past the valve question and the next page, to reach the Wi-Fi page.
        tap(steps, 2);
        assertTrue(step(steps) instanceof ConnectWifiFragment);
        pickNetwork(steps, "secret99");
        tap(steps, 6);
        assertTrue(step(steps) instanceof PlacePhoneFragment);
        return steps;
    }

    @Test
    public void aValveForAnExistingGardenSkipsItsNameAndQuestionsAndHelpCanAbort() throws Exception {
        DeviceBlinkUpStepsActivity steps = valveForAnExistingGarden();
        // Help, then abort: confirmed, back to choosing a device.
        view(steps, R.id.helpV).performClick();
        PairingHelpActivity help = next(steps, PairingHelpActivity.class);
        help.findViewById(R.id.closeButV).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.BU_cancel_confirm), shadowOf(confirm).getMessage().toString());
        // Confirming must start ChooseDeviceActivity with CLEAR_TOP set and finish the help
        // screen.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Intent choose = shadowOf(help).getNextStartedActivity();
        assertEquals(ChooseDeviceActivity.class.getName(), choose.getComponent().getClassName());
        assertTrue((choose.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(help.isFinishing());
    }

    @Test
    public void goingBackToTheGardenStepKeepsWhatItShows() throws Exception {
        DeviceBlinkUpStepsActivity steps = addValveWithFrontLawn();
        // "Add new garden", then back for Front lawn: the existing garden's steps follow.
        tap(steps, 1);
        assertTrue(step(steps) instanceof DeviceNameFragment);
        back(steps, 1);
        ListView gardens = (ListView) view(steps, android.R.id.list);
        gardens.performItemClick(gardens.getChildAt(1), 1, 1);
        tap(steps, 1);
        assertTrue(step(steps) instanceof ValveInfoFragment);

        // A scan that finds nothing after one that did empties the Wi-Fi list: Continue stays.
        answer(steps, 0, 1);
        tap(steps, 2);
        scan(ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:01", "[ESS]", -50, 2412));
        // The second scan is empty and must empty the list too, so Continue leaves the page on
        // Wi-Fi.
        scan();
        tap(steps, 1);
        assertTrue(step(steps) instanceof ConnectWifiFragment);

        // Front lawn removed meanwhile: back at the garden step "Add new garden" shows, and is kept.
        sServer.set("users_gardens/u-001/g-002", null);
        waitUntil("Front lawn gone", () -> Garden.getGarden("g-002") == null);
        // Three back presses return to the garden step. With Front lawn gone the selection is add
        // new garden, and Continue leads to the name page again.
        back(steps, 3);
        tap(steps, 1);
        assertTrue(step(steps) instanceof DeviceNameFragment);
    }

    @Test
    public void aValvePairedIntoAnExistingGardenShowsInItsDeviceInfo() throws Exception {
        DeviceBlinkUpStepsActivity steps = valveForAnExistingGarden();
        tap(steps, 1);
        DashboardActivity dashboard = finish(steps);
        assertEquals("Front lawn", DashboardTest.text(dashboard.findViewById(R.id.gardenTxtV)));
        ((ViewGroup) dashboard.findViewById(R.id.sliding_tabs)).getChildAt(2).performClick();
        idle(500);
        // In the garden's device info, row 4 must be the valve with an id starting vlv- and row 6
        // its connection status. These indexes follow the row order the device-profile adapter
        // builds.
        ListView rows = (ListView) DeviceProfilesTest.openGarden(this, dashboard, 1).findViewById(android.R.id.list);
        DeviceProfileListItem valve = (DeviceProfileListItem) rows.getAdapter().getItem(4);
        assertEquals("Valve", valve.getTitle());
        assertTrue(valve.getSubTitle().startsWith("vlv-"));
        assertEquals("Connected", ((DeviceProfileListItem) rows.getAdapter().getItem(6)).getSubTitle());
    }

    @Test
    public void aNewAccountsFirstSensorEndsOnItsGardensDashboard() throws Exception {
        // A new sign-up lands directly on choosing a device, with no dashboard in between.
        ChooseDeviceActivity choose = AccountTest.signUp(this, "first@example.com");
        idle(100);
        ((ViewGroup) choose.findViewById(R.id.gridV)).getChildAt(0).findViewById(R.id.deviceV).performClick();
        DeviceBlinkUpStepsActivity steps = next(choose, DeviceBlinkUpStepsActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(steps, 1);
        ((EditText) view(steps, R.id.deviceNameV)).setText("Balcony");
        tap(steps, 1);
        answer(steps, 0, 1);
        answer(steps, 1, 2);
        answer(steps, 2, 2);
        tap(steps, 2);
        pickNetwork(steps, "secret99");
        // Seven presses here, where the first test pressed six and then one more: the last press
        // is the place-phone page's Continue that starts the hand-over.
        tap(steps, 7);
        DashboardActivity dashboard = finish(steps);
        assertEquals("Balcony", DashboardTest.text(dashboard.findViewById(R.id.gardenTxtV)));
    }
}
