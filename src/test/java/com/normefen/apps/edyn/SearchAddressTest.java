/*
 * Tests for the address search that the valve settings open when rain skip is switched on for a
 * valve with no location. The Places shadow replaces the platform geocoder, so a reverse lookup
 * always gives HOME and a name search always gives CAPITOL. openSearch clears the valve's
 * location, grants location access, goes through the settings' explanation dialog and simulates a
 * GPS fix. It then waits for the list to show both the current location row and the gardens
 * section. rows and tap read and click the RecyclerView through its adapter's data, whose order
 * matches adapter positions.
 */
package com.normefen.apps.edyn;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;

import com.kyleduo.switchbutton.SwitchButton;
import com.normefen.apps.edyn.activities.SearchAddressActivity;
import com.normefen.apps.edyn.activities.ValveSettingsActivity;
import com.normefen.apps.edyn.adapters.SearchAddressAdapter;
import com.normefen.apps.edyn.models.Device;
import com.normefen.apps.edyn.models.ValveSetting;
import com.normefen.apps.edyn.views.ClearableEditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs Places in place of Geocoder for every test in this class.
 */
@Config(shadows = SearchAddressTest.Places.class)
public class SearchAddressTest extends ValveTest {

    /** The device's geocoder: reverse lookups find the gardener's street, searches the capitol. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * These coordinates are the same ones openSearch simulates as the GPS fix.
         */
        static final Address HOME = place("1 Main St", 39.7817, -89.6501);
        static final Address CAPITOL = place("200 Capitol Ave", 39.7980, -89.6544);

        static Address place(String street, double latitude, double longitude) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, street);
            address.setAddressLine(1, "Springfield, IL");
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }

        /**
         * Reports a geocoder as present.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max, so any fix resolves to HOME.
            return Arrays.asList(HOME);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Ignores the query, so any search text yields CAPITOL.
            return Arrays.asList(CAPITOL);
        }
    }

    /**
     * Kept so a test can hand the search's result back to the settings screen that started it.
     */
    private ValveSettingsActivity mSettings;

    /** A valve without a location, its rain skip off: the rain skip switch leads to the search. */
    private SearchAddressActivity openSearch() throws Exception {
        // With no latitude or longitude and rain skip off, turning rain skip on shows the
        // no-location explanation instead of switching.
        sServer.set("devices/" + VALVE + "/latitude", null);
        sServer.set("devices/" + VALVE + "/longitude", null);
        sServer.set("valves/v1/settings/" + VALVE + "/rainSkipEnabled", false);
        // Permission and an enabled GPS provider let the search screen ask for a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mSettings = openSettings();
        // A touch event is sent rather than performClick, because the explanation is shown from
        // the switch's touch path.
        touch(mSettings.findViewById(R.id.valveWateringSwitchV));
        assertEquals(mSettings.getString(R.string.RAIN_SKIPPING_NO_LOCATION), explanation());
        // The explanation's OK button is what starts the search screen.
        dialog().findViewById(R.id.dialogButtonOK).performClick();
        SearchAddressActivity search = next(mSettings, SearchAddressActivity.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.7817);
        here.setLongitude(-89.6501);
        // The fix at HOME's coordinates feeds the reverse lookup that fills the current location
        // row.
        shadowOf(locations()).simulateLocation(here);
        waitUntil("the current location and my gardens", () -> rows(search).contains("Your current location")
                && rows(search).contains("MY GARDENS"));
        return search;
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> rows(SearchAddressActivity search) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        for (SearchAddressAdapter.Item item : ((SearchAddressAdapter) list.getAdapter()).getData()) {
            rows.add(item.primaryAddress);
        }
        return rows;
    }

    private static void tap(SearchAddressActivity search, String row) {
        // Gives the list time to lay out its rows; findViewHolderForAdapterPosition returns null
        // for a position that has no view yet.
        idle(100);
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recyclerView);
        // The index in rows equals the adapter position, because rows keeps the adapter's data
        // order.
        list.findViewHolderForAdapterPosition(rows(search).indexOf(row)).itemView.performClick();
    }

    @Test
    public void aSearchedAddressBecomesTheValvesLocationAndRainSkipIsSwitchedOn() throws Exception {
        final SearchAddressActivity search = openSearch();
        // The reverse lookup's street appears alongside the current location row.
        assertTrue(rows(search).contains("1 Main St"));
        ((EditText) search.findViewById(R.id.addressEditV)).setText("Capitol");
        waitUntil("the search result", () -> rows(search).contains("200 Capitol Ave"));
        // While search results show, the gardens section is left out of the list.
        assertFalse(rows(search).contains("MY GARDENS"));
        tap(search, "200 Capitol Ave");
        waitUntil("the location saved", search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        // 39.798 is CAPITOL's latitude, saved on the backend; the next line checks that the
        // locally stored device has CAPITOL's longitude too.
        assertEquals(39.798, (Double) sServer.get("devices/" + VALVE + "/latitude"), 1e-9);
        assertEquals(-89.6544, Device.getDevice(search, VALVE).getLongitude(), 1e-9);

        // Delivers RESULT_OK to the settings screen as if the search had returned to it.
        shadowOf(mSettings).receiveResult(search.getIntent(), Activity.RESULT_OK, null);
        final SwitchButton rain = (SwitchButton) mSettings.findViewById(R.id.valveWateringSwitchV);
        // Rain skip must be on in three places: the backend, the local setting, and the switch,
        // which is drawn at full alpha.
        waitUntil("rain skip on", () -> Boolean.TRUE.equals(sServer.get("valves/v1/settings/" + VALVE + "/rainSkipEnabled"))
                && ValveSetting.getValveSetting(mSettings, VALVE).isRainSkipEnabled() && rain.getAlpha() == 1f);
        assertTrue(rain.isChecked());

        // a clearable field whose layout names its own icon shows that one
        ClearableEditText field = new ClearableEditText(search, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.drawableRight, "@drawable/ic_sun").build());
        ((ViewGroup) search.findViewById(R.id.addressEditV).getParent()).addView(field);
        field.setText("Capitol");
        field.requestFocus();
        // Index 2 of the compound drawables is the right-hand one, so this checks which resource
        // it came from.
        assertEquals(R.drawable.ic_sun, shadowOf(field.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    @Test
    public void aLocationThatFailsToSaveOffersCloseAndRetry() throws Exception {
        SearchAddressActivity search = openSearch();
        // Expired sessions make the location save fail.
        sServer.expireSessions();
        tap(search, "Your current location");
        // The progress dialog shown while saving is replaced by the error alert.
        waitUntil("the error", () -> !(dialog() instanceof ProgressDialog));
        final Dialog error = dialog();
        assertEquals("Unable to update your garden location.", message(error));
        assertEquals("Close", ((AlertDialog) error).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ((AlertDialog) error).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The retry's failure is a new alert, neither the first error nor a progress dialog.
        waitUntil("the retry to fail", () -> dialog() != error && !(dialog() instanceof ProgressDialog));
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(dialog().isShowing());
        // Close dismisses the alert but leaves the search screen open.
        assertFalse(search.isFinishing());
    }
}
