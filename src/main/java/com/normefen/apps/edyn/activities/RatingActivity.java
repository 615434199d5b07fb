/*
 * Lets the user give a star rating and a text review for one garden plant, shown over the blurred
 * weather background. onCreate looks up the garden plant from the gardenPlantId extra, fills in
 * its name and botanical name, and wires the rating bar so each change updates mRating.
 * rateClicked packs the rating and text as strings, hands them to UpdateManager keyed by the plant
 * id, and then leaves the screen. Between onStart and onStop, garden events from EventBus rerun
 * updateUI to refresh the background.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.GardenPlant;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.Plant;
import com.normefen.apps.edyn.views.EdynRatingBar;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

public class RatingActivity extends Activity {

    private static final String TAG = RatingActivity.class.getSimpleName() + " [EDYN] ";

    private TextView mText;
    private ImageView mBackgroundImageView;

    /**
     * Qualifier of the background last drawn. It starts at 0, and updateUI compares against it to
     * skip redraws.
     */
    private int mOldSkyQualifier;

    private GardenPlant mGardenPlant;

    /**
     * Whole-star rating taken from the bar. It stays 0 if the user never touches the bar, and 0 is
     * then what gets stored.
     */
    private int mRating;

    public void handleBack(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /* Notifications */

    public void onEvent(NotificationName event) {
        // Both garden events lead to updateUI, which does nothing unless the sky qualifier has
        // changed.
        Log.d(TAG, " [onEvent] " + event.toString() + " [time received] " + System.currentTimeMillis());
        if (event.getName() == NotificationName.Name.kNotificationGardensManagerSynced) {
            updateUI();
        }
        else if (event.getName() == NotificationName.Name.kNotificationSelectedGardenChanged) {
            updateUI();
        }
    }

    public void rateClicked(View v) {
        Log.d(TAG, " [rateClicked]  rating " + mRating + " text " + mText.getText());

        Map<String, Object> updates = new HashMap<>();
        // Both values are sent as strings, so three stars become "3".
        updates.put("rating", Integer.toString(mRating));
        updates.put("text", mText.getText().toString());

        // Stored against the plant id of the garden plant, not the garden plant id that came in
        // the extra. An unknown garden plant has nothing to rate.
        if (mGardenPlant != null) {
            UpdateManager.getInstance().addRating(updates, mGardenPlant.getPlantId());
        }

        // Leaves the screen whether or not a rating was stored.
        handleBack(v);
    }

    /* Helper methods */

    private void updateUI() {
        Garden currentGarden = Garden.getDefaultGarden(getApplicationContext());
        // With no default garden, or an unchanged sky qualifier, the current background stays in
        // place.
        if (currentGarden == null || currentGarden.weatherBackgroundQualifier() == mOldSkyQualifier) {
            return;
        }

        Bitmap background = currentGarden.weatherBackgroundImage();
        mBackgroundImageView.setImageBitmap(background);
        BlurBuilder.applyWeatherBlur(mBackgroundImageView);

        mOldSkyQualifier = currentGarden.weatherBackgroundQualifier();
    }

    /* Override lifecycle methods */

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEvent only fires while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, " [onCreate] ");

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        setContentView(R.layout.activity_rating);

        TextView mainTitle = (TextView) findViewById(R.id.rating_plant_title);
        TextView subTitle = (TextView) findViewById(R.id.rating_plant_sub_title);
        mText = (EditText) findViewById(R.id.rating_plant_text);
        mBackgroundImageView = (ImageView) findViewById(R.id.rating_activity_background);

        // Null when the extra is missing or unknown. The titles then keep their layout text and
        // rateClicked stores nothing.
        mGardenPlant = GardenPlant.getGardenPlant(getIntent().getStringExtra("gardenPlantId"), this);

        if (mGardenPlant != null) {
            mainTitle.setText(mGardenPlant.getName());
            // The botanical name comes from the catalog plant that the garden plant's plant id
            // points to.
            subTitle.setText(Plant.getPlant(mGardenPlant.getPlantId(), this).getBotanicalName());
        }

        EdynRatingBar ratingBarV = (EdynRatingBar) findViewById(R.id.ratingBar);
        ratingBarV.setIsIndicator(false);
        // Starts from mRating, which is 0 on a fresh screen. Step size 1, together with the cast
        // in the listener, keeps the value a whole number, e.g. 3.0 becomes 3.
        ratingBarV.setRating(mRating);
        ratingBarV.setStepSize(1);
        ratingBarV.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mRating = (int)rating;
            }
        });

        // Draws the initial background before any garden event arrives.
        updateUI();

        ((TextView) findViewById(R.id.rating_header_title)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        ((Button) findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        mainTitle.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        subTitle.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        // Reapplies the current condensed typeface with ITALIC so the botanical subtitle shows in
        // italics.
        subTitle.setTypeface(subTitle.getTypeface(), Typeface.ITALIC);
    }
}
