/*
 * Shared helpers for the plant tests. signInAndSync and catalogue bring the app to the plants tab
 * or the catalogue once the sync is done, and tiles and rows read what the grid and list adapters
 * hold. laidOut forces a full-screen measure and layout so that child views exist to be clicked.
 */
package com.normefen.apps.edyn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.PlantsActivity;
import com.normefen.apps.edyn.models.GardenPlant;
import com.normefen.apps.edyn.models.Plant;

import java.util.ArrayList;
import java.util.List;

/** The plant screens as a signed-in user reaches them: the dashboard's plants tab and the catalogue. */
public abstract class PlantAppTest extends AppTest {

    /** Taps the dashboard's second tab and lays its grid out so its tiles exist. */
    protected static GridView plantsTab(DashboardActivity dashboard) {
        ((ViewGroup) dashboard.findViewById(R.id.sliding_tabs)).getChildAt(1).performClick();
        idle(500);
        return (GridView) laidOut(dashboard.findViewById(R.id.gridview));
    }

    /** The garden's plants as the tab shows them, after the add tile. */
    protected static List<String> tiles(GridView grid) {
        List<String> names = new ArrayList<>();
        // Item 0 is the add tile, so counting starts at 1; every item after it is a GardenPlant.
        for (int i = 1; i < grid.getAdapter().getCount(); i++) {
            names.add(((GardenPlant) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Signs in and waits for the catalogue's sync, which ends with the garden's recommended plants. */
    protected DashboardActivity signInAndSync() throws Exception {
        DashboardActivity dashboard = signIn();
        // Any non-null value will do; only the arrival of g-001's recommendations matters.
        waitUntil("the catalogue sync", () -> EdynApp.getInstance().getPref("kGardenRecommendedKeyPrefix_g-001") != null);
        return dashboard;
    }

    /** The catalogue, opened from the plants tab's add tile. */
    protected PlantsActivity catalogue() throws Exception {
        DashboardActivity dashboard = signInAndSync();
        plantsTab(dashboard).getChildAt(0).performClick();
        PlantsActivity plants = next(dashboard, PlantsActivity.class);
        // The catalogue fills after it opens, so the test waits for a non-empty adapter.
        waitUntil("the catalogue list", () -> list(plants).getAdapter().getCount() > 0);
        return plants;
    }

    protected static ListView list(PlantsActivity plants) {
        return (ListView) plants.findViewById(android.R.id.list);
    }

    /** Section titles and plant names in the catalogue's order. */
    protected static List<String> rows(PlantsActivity plants) {
        ListView list = list(plants);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Section headers also come back as Plant items, so titles such as RECOMMENDED sit
            // among the plant names.
            names.add(((Plant) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    protected static AbsListView laidOut(View view) {
        // Measures exactly 1080 by 1920 and lays the view out at that size. Without a layout pass
        // the list has no children and getChildAt returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return (AbsListView) view;
    }
}
