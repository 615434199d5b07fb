/*
 * Shows a pinned-section list of plant filters over the blurred weather background and returns the
 * chosen filters to the caller. onCreate builds the row data with prepareFilterData, seeds a
 * PlantFilterAdapter with any selections passed in the launching intent, and installs it as the
 * list adapter. handleApply reads the adapter's current selections into a result intent and then
 * finishes. It uses the same extra keys that onCreate reads.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.PlantFilterAdapter;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.models.Garden;
import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlantFilterActivity extends ListActivity {

    /**
     * Extra keys used both for the incoming selections and for the result intent built in
     * handleApply.
     */
    public static final String SELECTED_PLANT_TYPES_EXTRA = "selectedPlantTypes";
    public static final String SELECTED_DIFFICULTY_LEVEL_EXTRA = "selectedDifficultyLevel";
    public static final String SELECTED_SEASON_EXTRA = "selectedSeasons";

    /**
     * Keys of each row map in the list data. kCategory holds one of the type constants below,
     * kLabel holds the displayed text and kValue holds the matching value strings.
     */
    public static final String kCategory = "category";
    public static final String kLabel = "label";
    public static final String kValue = "value";
    
    /**
     * Row categories stored under kCategory. SECTION_TYPE marks a section header row.
     */
    public static final int PLANT_FILTER_TYPE = 0;
    public static final int DIFFICULTY_FILTER_TYPE = 1;
    public static final int COLOR_FILTER_TYPE = 2;
    public static final int SEASON_FILTER_TYPE = 3;
    public static final int SECTION_TYPE = 4;

    private PlantFilterAdapter mAdapter;
    
    /* Click Listeners */

    public void handleApply(View view) {
        Intent data = new Intent();
        data.putExtra(SELECTED_PLANT_TYPES_EXTRA, mAdapter.getSelectedPlantTypes())
            .putExtra(SELECTED_DIFFICULTY_LEVEL_EXTRA, mAdapter.getSelectedDifficultyLevel())
            .putExtra(SELECTED_SEASON_EXTRA, mAdapter.getSelectedSeasons());
        // RESULT_OK is set just before finishing. Leaving through back or handleBack alone returns
        // RESULT_CANCELED with no data.
        setResult(Activity.RESULT_OK, data);
        handleBack(view);
    }

    public void handleBack(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /* Helper methods */

    private List<Map<String, Object>> prepareFilterData() {
        // Rows in display order: a plant-type header, three plant rows of two-element label and
        // value arrays, a difficulty header, and a difficulty row that holds only a category. A
        // label and a value at the same index belong together, e.g. the Vegetables label with the
        // Vegetable value.
        List<Map<String, Object>> mapFilter = new ArrayList<Map<String, Object>>();
        Resources res = getResources();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put(kCategory, SECTION_TYPE);
        map.put(kLabel, res.getString(R.string.PLANT_TYPE));
        mapFilter.add(map);

        map = new HashMap<String, Object>();
        map.put(kCategory, PLANT_FILTER_TYPE);
        map.put(kLabel, new String[] {res.getString(R.string.Vegetables), res.getString(R.string.Fruits)});
        map.put(kValue, new String[] {res.getString(R.string.Vegetable), res.getString(R.string.Fruit)});
        mapFilter.add(map);

        map = new HashMap<String, Object>();
        map.put(kCategory, PLANT_FILTER_TYPE);
        map.put(kLabel, new String[] {res.getString(R.string.Herbs), res.getString(R.string.Flowers)});
        map.put(kValue, new String[] {res.getString(R.string.Herb), res.getString(R.string.Flower)});
        mapFilter.add(map);

        map = new HashMap<String, Object>();
        map.put(kCategory, PLANT_FILTER_TYPE);
        // The second slot is filled with empty strings so this row keeps two-element arrays like
        // the other plant rows.
        map.put(kLabel, new String[] {res.getString(R.string.Succulents), ""});
        map.put(kValue, new String[] {res.getString(R.string.Succulent), ""});
        mapFilter.add(map);

        map = new HashMap<String, Object>();
        map.put(kCategory, SECTION_TYPE);
        map.put(kLabel, res.getString(R.string.DIFFICULTY));
        mapFilter.add(map);

        map = new HashMap<String, Object>();
        map.put(kCategory, DIFFICULTY_FILTER_TYPE);
        mapFilter.add(map);

        return mapFilter;
    }

    /* Override lifecycle methods */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);

        setContentView(R.layout.activity_plant_filter);

        ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundV);
        // Draws the default garden's background directly, without the qualifier check used by the
        // other screens.
        backgroundImageView.setImageBitmap(Garden.getDefaultGarden(EdynApp.getInstance()).weatherBackgroundImage());
        BlurBuilder.applyWeatherBlur(backgroundImageView);

        Intent intent = getIntent();

        PlantFilterAdapter adapter = new PlantFilterAdapter(prepareFilterData());
        // Difficulty defaults to 5 when the caller passes none. The list extras come back null
        // when absent and are handed to the adapter as they are.
        adapter.setSelectedDifficultyLevel(intent.getIntExtra(SELECTED_DIFFICULTY_LEVEL_EXTRA, 5));
        adapter.setSelectedPlantTypes(intent.getStringArrayListExtra(SELECTED_PLANT_TYPES_EXTRA));
        adapter.setSelectedSeasons(intent.getStringArrayListExtra(SELECTED_SEASON_EXTRA));
        // Kept in mAdapter so that handleApply reads the same instance the list shows.
        setListAdapter(mAdapter = adapter);
        
        // The cast requires the layout's list to be a PinnedSectionListView.
        PinnedSectionListView listView = (PinnedSectionListView) getListView();
        listView.setShadowVisible(false);

        ((Button) findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) findViewById(R.id.applyButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
    }
}
