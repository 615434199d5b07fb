/*
 * Drives the garden's plants tab and the screens it opens: the grid with its add tile, the detail,
 * delete and catalogue screens, and both outcomes of the delete dialog in Firebase. It also checks
 * that RatingActivity writes stars and text to the garden plant. PlantAppTest supplies plantsTab,
 * tiles, laidOut and signInAndSync.
 */
package com.normefen.apps.edyn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.DeletePlantActivity;
import com.normefen.apps.edyn.activities.PlantDetailsActivity;
import com.normefen.apps.edyn.activities.PlantsActivity;
import com.normefen.apps.edyn.activities.RatingActivity;
import com.normefen.apps.edyn.views.CircleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GardenPlantsTest extends PlantAppTest {

    @Test
    public void theTabShowsTheAddTileThenThePlantsAndOpensDetailsDeleteAndTheCatalogue() throws Exception {
        DashboardActivity dashboard = signIn();
        GridView grid = plantsTab(dashboard);
        // The add tile always comes first, so the account's one plant, Tomato, is child 1.
        assertEquals(2, grid.getChildCount());
        assertEquals("Add a plant", ((TextView) grid.getChildAt(0).findViewById(R.id.garden_plants_list_item_title)).getText());
        assertEquals("Tomato", ((TextView) grid.getChildAt(1).findViewById(R.id.garden_plants_list_item_title)).getText());
        ImageView photo = (ImageView) grid.getChildAt(1).findViewById(R.id.garden_plants_list_item_circle_image_view);
        // The photo loads asynchronously, so the image view is polled until it holds a bitmap.
        waitUntil("the plant's photo", () -> photo.getDrawable() instanceof BitmapDrawable);

        grid.getChildAt(1).performClick();
        // A click opens the details with the plant's id as plantId, and a long click opens
        // deletion with the same id as gardenPlantId.
        assertEquals("tomato-01", next(dashboard, PlantDetailsActivity.class).getIntent().getStringExtra("plantId"));
        grid.getChildAt(1).performLongClick();
        assertEquals("tomato-01", next(dashboard, DeletePlantActivity.class).getIntent().getStringExtra("gardenPlantId"));

        // Edit mode shows an overlay on each plant tile. laidOut lets the grid rebind before the
        // overlay is read.
        dashboard.findViewById(R.id.editButV).performClick();
        laidOut(grid);
        View overlay = grid.getChildAt(1).findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        overlay.performClick();
        next(dashboard, DeletePlantActivity.class);
        // the add tile bound to the plant's recycled view
        grid.getAdapter().getView(0, grid.getChildAt(1), grid);
        // Bound to the add tile, the recycled view must drop the plant's bitmap and highlight, so
        // neither carries over from a reused convertView.
        assertFalse(photo.getDrawable() instanceof BitmapDrawable);
        assertFalse(((CircleImageView) photo).isHighlighted());

        grid.getChildAt(0).performClick();
        next(dashboard, PlantsActivity.class);
    }

    @Test
    public void cancelKeepsThePlantAndYesRemovesItFromFirebaseAndTheTab() throws Exception {
        DashboardActivity dashboard = signIn();
        GridView grid = plantsTab(dashboard);
        grid.getChildAt(1).performLongClick();
        DeletePlantActivity delete = next(dashboard, DeletePlantActivity.class);
        // The delete activity asks its question in an AlertDialog, and the neutral button is the
        // cancel choice.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(500);
        // Either choice finishes the delete activity, but only the positive one removes the plant.
        assertTrue(delete.isFinishing());
        assertNotNull(sServer.get("gardens/g-001/plants/tomato-01"));
        // tiles(grid) lists only the plant titles, without the add tile.
        assertEquals(Arrays.asList("Tomato"), tiles(grid));

        grid.getChildAt(1).performLongClick();
        delete = next(dashboard, DeletePlantActivity.class);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
        assertTrue(delete.isFinishing());
        // The removal reaches the grid asynchronously. A count of 1 leaves only the add tile.
        waitUntil("the plant to leave the tab", () -> grid.getAdapter().getCount() == 1);
        assertNull(sServer.get("gardens/g-001/plants/tomato-01"));
    }

    /** Nothing in the app starts RatingActivity yet: it is opened here as a caller would, for the garden's tomato. */
    @Test
    @SuppressWarnings("unchecked")
    public void ratingWritesTheStarsAndTheTextToTheGardenPlant() throws Exception {
        DashboardActivity dashboard = signInAndSync();
        // The activity is built directly, with the garden plant's id as its only extra, and shows
        // that plant's name.
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class,
                new Intent(dashboard, RatingActivity.class).putExtra("gardenPlantId", "tomato-01")).setup().get();
        assertEquals("Tomato", ((TextView) rating.findViewById(R.id.rating_plant_title)).getText());
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        TextView text = (TextView) rating.findViewById(R.id.rating_plant_text);
        text.setText("Sweet and early");
        ViewGroup form = (ViewGroup) text.getParent();
        // The submit button is taken as the last child of the text field's parent, so the form's
        // child order matters.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertTrue(rating.isFinishing());
        // The stars are stored as the string 4 rather than a number, so the poll compares strings.
        waitUntil("the rating in Firebase", () -> "4".equals(((Map<String, Object>) sServer.get("gardens/g-001/plants/tomato-01")).get("rating")));
        assertEquals("Sweet and early", ((Map<String, Object>) sServer.get("gardens/g-001/plants/tomato-01")).get("text"));

        rating = Robolectric.buildActivity(RatingActivity.class,
                new Intent(dashboard, RatingActivity.class).putExtra("gardenPlantId", "no-such-plant")).setup().get();
        ((ViewGroup) rating.findViewById(R.id.rating_plant_text).getParent()).getChildAt(form.getChildCount() - 1).performClick();
        assertTrue(rating.isFinishing());
    }
}
