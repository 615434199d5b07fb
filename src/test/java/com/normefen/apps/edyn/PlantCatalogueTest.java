/*
 * Exercises the plant catalogue: its sectioned list, search, the filter screen and its result, the
 * filter adapter on its own, and how the catalogue and recommendations react to server changes.
 * ALL is the full row list in order with section titles, so checks compare whole lists. Filter
 * results are handed back with receiveResult because the filter activity is built separately, from
 * the intent the catalogue started.
 */
package com.normefen.apps.edyn;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.normefen.apps.edyn.activities.PlantDetailsActivity;
import com.normefen.apps.edyn.activities.PlantFilterActivity;
import com.normefen.apps.edyn.activities.PlantsActivity;
import com.normefen.apps.edyn.adapters.PlantFilterAdapter;
import com.normefen.apps.edyn.firebase.FirebaseManager;
import com.normefen.apps.edyn.firebase.RecommendedPlantsManager;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.Plant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlantCatalogueTest extends PlantAppTest {

    /**
     * Each section title is followed by its plants in order. Row indexes used by clicks rely on
     * this order; for example, Tomato is at 4.
     */
    private static final List<String> ALL = Arrays.asList("RECOMMENDED", "Basil", "POPULAR", "Lavender", "Tomato",
            "OTHER", "Aloe vera", "Bell pepper", "Strawberry");

    @Test
    public void theCatalogueShowsItsSectionsAndOpensAPlant() throws Exception {
        PlantsActivity plants = catalogue();
        assertEquals(ALL, rows(plants));
        AbsListView shown = laidOut(list(plants));
        // At its top, the list lets the pull-to-refresh gesture through.
        View swipe = shown;
        // Walks up from the list to the enclosing refresh layout, which must be enabled while the
        // list sits at its top.
        while (!(swipe instanceof SwipeRefreshLayout)) {
            swipe = (View) swipe.getParent();
        }
        assertTrue(swipe.isEnabled());
        // Row 4 is Tomato in ALL, so the details screen must receive Tomato's id.
        shown.getChildAt(4).performClick();
        assertEquals("tomato-01", next(plants, PlantDetailsActivity.class).getIntent().getStringExtra("plantId"));
    }

    @Test
    public void searchMatchesSubstringsStemsAndNearMisspellings() throws Exception {
        PlantsActivity plants = catalogue();
        EditText search = (EditText) plants.findViewById(R.id.searchEditText);
        // Each search keeps only matching plants under their own section title: a substring, then
        // a plural, then a misspelling.
        search.setText("berr");
        assertEquals(Arrays.asList("OTHER", "Strawberry"), rows(plants));
        search.setText("Peppers");
        assertEquals(Arrays.asList("OTHER", "Bell pepper"), rows(plants));
        search.setText("lavendar");
        assertEquals(Arrays.asList("POPULAR", "Lavender"), rows(plants));
        search.setText("xyz");
        // With no match there are no rows at all, not even section titles. Cancelling restores the
        // full list.
        assertEquals(0, rows(plants).size());
        plants.findViewById(R.id.cancelSearch).performClick();
        assertEquals(ALL, rows(plants));
    }

    @Test
    public void aSeasonRowShowsTheSeasonsChosenNotThePlantTypes() {
        // A category 3 row with two options. The adapter is given both kinds of selection so the
        // test can tell which one the row reads.
        Map<String, Object> row = new HashMap<>();
        row.put("category", 3);
        row.put("label", new String[] {"Spring", "Summer"});
        row.put("value", new String[] {"spring", "summer"});
        PlantFilterAdapter adapter = new PlantFilterAdapter(Arrays.asList(row));
        adapter.setSelectedPlantTypes(new ArrayList<>(Arrays.asList("spring")));
        adapter.setSelectedSeasons(new ArrayList<>(Arrays.asList("summer")));
        View view = adapter.getView(0, null, new ListView(RuntimeEnvironment.getApplication()));
        // spring is selected only as a plant type and summer only as a season, so the left label
        // stays unselected and the right one is selected.
        assertFalse(view.findViewById(R.id.leftLabelTxtV).isSelected());
        assertTrue(view.findViewById(R.id.rightLabelTxtV).isSelected());
    }

    @Test
    public void applyNarrowsTheCatalogueByTypeAndDifficultyAndBackLeavesIt() throws Exception {
        PlantsActivity plants = catalogue();
        PlantFilterActivity filter = openFilter(plants);
        AbsListView rows = laidOut(filter.getListView());
        // Clicks in filter rows 1 and 2 narrow the list to Basil and Strawberry, each under its
        // section.
        rows.getChildAt(1).findViewById(R.id.rightLabelTxtV).performClick();
        rows.getChildAt(2).findViewById(R.id.leftLabelTxtV).performClick();
        apply(plants, filter);
        assertEquals(Arrays.asList("RECOMMENDED", "Basil", "OTHER", "Strawberry"), rows(plants));

        filter = openFilter(plants);
        ((SeekBar) laidOut(filter.getListView()).getChildAt(5).findViewById(R.id.difficultySliderView)).setProgress(1);
        apply(plants, filter);
        assertEquals(Arrays.asList("RECOMMENDED", "Basil"), rows(plants));

        filter = openFilter(plants);
        laidOut(filter.getListView()).getChildAt(2).findViewById(R.id.rightLabelTxtV).performClick();
        // Back also yields a result, handed over as the system would. The list must stay as the
        // last apply left it, so the click in row 2 has no effect.
        filter.findViewById(R.id.backButV).performClick();
        shadowOf(plants).receiveResult(shadowOf(plants).getNextStartedActivityForResult().intent,
                shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        // The sleep and idle give any late reaction to the back result time to show before the
        // unchanged list is checked.
        Thread.sleep(1000);
        idle(100);
        assertEquals(Arrays.asList("RECOMMENDED", "Basil"), rows(plants));
    }

    @Test
    public void aPlantDeletedOnTheServerLeavesAndAnEarlyResumeStillRecommends() throws Exception {
        signInAndSync();
        // Setting deleted_at on the server must remove aloe-01 from the local store. The field is
        // then cleared again.
        sServer.set("plants/aloe-01/deleted_at", 1);
        waitUntil("the plant removed", () -> Plant.findPlantsWithIds(RuntimeEnvironment.getApplication(),
                Arrays.asList("aloe-01")).isEmpty());
        sServer.set("plants/aloe-01/deleted_at", null);

        // paused and resumed before its first plant sync event
        RecommendedPlantsManager recommended = new RecommendedPlantsManager();
        recommended.setBaseFirebase(FirebaseManager.getInstance().getBaseFirebase());
        // start, pause and resume all happen before any plant-sync event is posted. Clearing the
        // preference and posting the synced notification must still produce basil-01 as g-001's
        // recommendation.
        recommended.start();
        recommended.pause();
        recommended.resume();
        EdynApp.getInstance().savePref("kGardenRecommendedKeyPrefix_g-001", null);
        EventBus.getDefault().post(new NotificationName(NotificationName.Name.kNotificationPlantManagerSynced));
        waitUntil("the recommendations", () -> "basil-01".equals(EdynApp.getInstance().getPref("kGardenRecommendedKeyPrefix_g-001")));
        recommended.stop();
    }

    private PlantFilterActivity openFilter(PlantsActivity plants) {
        plants.findViewById(R.id.filterButV).performClick();
        // Peeking leaves the started intent queued, so apply can take it later with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(plants).peekNextStartedActivityForResult().intent;
        // The filter is built by hand from that same intent because the click alone doesn't create
        // it under Robolectric.
        return Robolectric.buildActivity(PlantFilterActivity.class, intent).setup().get();
    }

    /** Apply, and the result back in the catalogue as the system hands it over. */
    private void apply(PlantsActivity plants, PlantFilterActivity filter) throws Exception {
        List<String> before = rows(plants);
        // The result code must be RESULT_OK before the result is handed back. The narrowing is
        // detected by the rows differing from before, so an apply that changes nothing would time
        // out.
        filter.findViewById(R.id.applyButV).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(plants).receiveResult(shadowOf(plants).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(filter).getResultIntent());
        waitUntil("the narrowed list", () -> !rows(plants).equals(before));
    }
}
