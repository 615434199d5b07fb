/*
 * Opens Basil's details from the catalogue and checks its header, its three web pages, and the add
 * flow into the garden. The add-start screen writes the plant under g-001 on the test server. The
 * tests read that entry back for name, from_seed, starting_at and milestones, and the dashboard's
 * plants tab must then show the new tile.
 */
package com.normefen.apps.edyn;

import android.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.normefen.apps.edyn.activities.AddPlantStartingActivity;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.PlantDetailsActivity;
import com.normefen.apps.edyn.activities.PlantsActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlantDetailsTest extends PlantAppTest {

    /** Basil's details, opened from its row in the catalogue. */
    private PlantDetailsActivity basil() throws Exception {
        PlantsActivity plants = catalogue();
        // Row 1 of the catalogue is Basil, just after the RECOMMENDED title.
        laidOut(list(plants)).getChildAt(1).performClick();
        return next(plants, PlantDetailsActivity.class);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowThePlantAndItsThreePagesAndAddOpensTheStart() throws Exception {
        PlantDetailsActivity details = basil();
        assertEquals("Basil", text(details, R.id.plant_details_upper_fragment_mainTitle));
        assertEquals("Ocimum basilicum", text(details, R.id.plant_details_upper_fragment_subTitle));
        ViewPager pager = (ViewPager) details.findViewById(R.id.plantDetailsPager);
        PagerAdapter tabs = pager.getAdapter();
        assertEquals("OVERVIEW PLANTING MILESTONES", tabs.getPageTitle(0) + " " + tabs.getPageTitle(1) + " " + tabs.getPageTitle(2));
        String[] bodies = {"A fragrant herb for sunny spots.", "Sow indoors or outside after frost", "Germination, first leaves, harvest."};
        for (int i = 0; i < 3; i++) {
            pager.setCurrentItem(i);
            // Pages are found by the tag the fragment pager adapter gives each page, built from
            // the pager id and the position.
            Fragment page = details.getFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
            WebView web = (WebView) page.getView().findViewById(R.id.webV);
            // Each page's HTML loads after the page is shown, so the shadow WebView is polled
            // until it has loaded data with a base URL.
            waitUntil(tabs.getPageTitle(i) + " page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
            String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
            // Every page shares the same styled HTML head, pinned by this prefix check; each
            // page's own body text is checked next.
            assertTrue(html, html.startsWith("<html><head><style>body{font-family:sans-serif;color:#333;padding:8px}html{color : white;"));
            assertTrue(html, html.contains(bodies[i]));
        }
        details.findViewById(R.id.plant_details_header_add_plant).performClick();
        assertEquals("basil-01", next(details, AddPlantStartingActivity.class).getIntent().getStringExtra("plantId"));
        // With no default garden (the stored one removed elsewhere), the start still opens.
        EdynApp.getInstance().savePref("default_garden_key", "g-gone");
        details.findViewById(R.id.plant_details_header_add_plant).performClick();
        assertEquals("Add Basil to ", text(next(details, AddPlantStartingActivity.class), R.id.add_plant_starting_info_add));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void seedsNowWritesThePlantIntoTheGardenAndTheTabShowsIt() throws Exception {
        PlantDetailsActivity details = basil();
        details.findViewById(R.id.plant_details_header_add_plant).performClick();
        AddPlantStartingActivity add = next(details, AddPlantStartingActivity.class);
        // Nothing is chosen yet, so the add button and the now option both start disabled.
        assertFalse(add.findViewById(R.id.addStart).isEnabled());
        assertFalse(add.findViewById(R.id.add_plant_starting_when_fragment_now).isEnabled());
        add.findViewById(R.id.add_plant_starting_what_seeds).performClick();
        // The screen is paused and resumed between two clicks on seeds; after the second click,
        // the now option must be enabled.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(add);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(add);
        add.findViewById(R.id.add_plant_starting_what_seeds).performClick();
        assertTrue(add.findViewById(R.id.add_plant_starting_when_fragment_now).isEnabled());
        add.findViewById(R.id.add_plant_starting_when_fragment_now).performClick();
        // Epoch seconds taken just before adding; starting_at must land within 60 seconds of this.
        long now = System.currentTimeMillis() / 1000;
        add.findViewById(R.id.addStart).performClick();

        DashboardActivity dashboard = awaitNext(add, DashboardActivity.class);
        Map<String, Object> plant = (Map<String, Object>) sServer.get("gardens/g-001/plants/basil-01");
        assertEquals("Basil", plant.get("name"));
        // from_seed comes back as a long: 1 for seeds, and 0 for the starter plant in the next
        // test.
        assertEquals(1L, plant.get("from_seed"));
        assertTrue(Math.abs(((Number) plant.get("starting_at")).longValue() - now) < 60);
        assertEquals("Harvest", ((Map<String, Object>) ((List<Object>) plant.get("milestones")).get(1)).get("title"));
        // The dashboard opens on page 1, the plants tab.
        assertEquals(1, ((ViewPager) dashboard.findViewById(R.id.pager)).getCurrentItem());
        // The new tile arrives through the sync, so the tab is re-read until it holds two plants,
        // with Basil before the existing Tomato.
        waitUntil("the new plant on the tab", () -> tiles(plantsTab(dashboard)).size() == 2);
        assertEquals(Arrays.asList("Basil", "Tomato"), tiles(plantsTab(dashboard)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aStarterPlantFromAPastDateIsWrittenAsPlantedThen() throws Exception {
        PlantDetailsActivity details = basil();
        details.findViewById(R.id.plant_details_header_add_plant).performClick();
        AddPlantStartingActivity add = next(details, AddPlantStartingActivity.class);
        add.findViewById(R.id.add_plant_starting_what_start_plant).performClick();
        add.findViewById(R.id.add_plant_starting_when_fragment_specific_date).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -1);
        ((DatePicker) add.findViewById(R.id.add_plant_starting_when_fragment_date_picker))
                .updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Picking a past date for a starter plant changes the action label to "Planted on".
        assertEquals("Planted on", text(add, R.id.add_plant_starting_when_fragment_textViewAction));
        add.findViewById(R.id.addStart).performClick();

        awaitNext(add, DashboardActivity.class);
        Map<String, Object> plant = (Map<String, Object>) sServer.get("gardens/g-001/plants/basil-01");
        assertEquals(0L, plant.get("from_seed"));
        // The stored time is the picked day at local midnight. Hour, minute and second are zeroed
        // here, and the leftover milliseconds vanish in the division to seconds.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        assertEquals(day.getTimeInMillis() / 1000, ((Number) plant.get("starting_at")).longValue());
    }
}
