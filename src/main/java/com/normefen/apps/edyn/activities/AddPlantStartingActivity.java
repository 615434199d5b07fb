/*
 * Lets the user say how a plant is being started (from seeds or as a starter plant) and when (now
 * or on a picked date), then fetches that plant's milestone timeline over HTTP and passes the
 * plant record and its milestones to UpdateManager before opening the dashboard. The public View
 * handlers all route through tap(), which stores the choice in mPlantStage or mPlantStartingDate
 * and restyles the paired buttons. onResume clears both choices and restores every button, so the
 * date buttons stay disabled until a stage is picked, and Start stays disabled until a date choice
 * is made. The background follows the default garden's weather image, refreshed in onCreate and on
 * EventBus notifications received between onStart and onStop.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.firebase.UpdateManager;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.Plant;
import com.normefen.apps.edyn.models.PlantMilestone;
import com.normefen.apps.edyn.models.User;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddPlantStartingActivity extends Activity {

    private static final String TAG = AddPlantStartingActivity.class.getSimpleName()+" [EDYN] ";
    /**
     * Indexed by the DatePicker's zero-based month, so index 0 gives "Jan" and 11 gives "Dec", to
     * build the date label in onDateChanged.
     */
    private static String[] MONTH_NAMES_HACK = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    private Button mAddPlantButton;
    /**
     * Epoch seconds at the moment Start was tapped, sent as "added_at".
     */
    private Long mAddedAtTime;
    private Button mNow;
    private ImageView mBackgroundImageView;
    private DatePicker mDatePicker;
    /**
     * Stays UNSELECTED until a stage button is tapped, and is reset by onResume; only FROM_SEED
     * turns the "from_seed" flag on.
     */
    private Plant.PLANT_STAGE mPlantStage = Plant.PLANT_STAGE.UNSELECTED;
    private Plant mPlant;
    private Button mSeedsButton;
    private LinearLayout mSpecDateLayout;
    private Button mSpecificDate;
    /**
     * Last weather qualifier drawn, so updateUI reloads and blurs the background only when the
     * garden's qualifier differs; it starts at the int default 0.
     */
    private int mOldSkyQualifier;
    /**
     * False after each resume until the first stage pick runs setReady.
     */
    private boolean mReady;
    private Button mStarterPlantButton;
    /**
     * Epoch seconds of the chosen start, set in startClicked; the Start button is enabled only
     * after a date choice sets mPlantStartingDate.
     */
    private Long mStartingAtTime;
    private Plant.STARTING_DATE mPlantStartingDate = Plant.STARTING_DATE.UNSELECTED;
    private TextView mTextViewAction;
    private TextView mTextViewWhen;


    /**
     * Finishes with the same slide-right transition that onBackPressed uses.
     */
    public void handleBack(View view){
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    public void nowClicked(View view){
        tap(mNow);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Called by EventBus only while registered (onStart to onStop); a garden sync and a change of
     * selected garden both may bring a new weather qualifier, so both refresh the background.
     */
    public void onEvent(NotificationName notificationName) {
        Log.d(TAG, " [onEvent] "+ notificationName.toString()+" [time received] "+System.currentTimeMillis());
        if(notificationName.getName() == NotificationName.Name.kNotificationGardensManagerSynced){
            updateUI();
        } else if (notificationName.getName() == NotificationName.Name.kNotificationSelectedGardenChanged){
            updateUI();
        }
    }

    public void seedsClicked(View view){
        tap(mSeedsButton);
    }

    public void specificDateClicked(View view){
        tap(mSpecificDate);
    }

    /**
     * NOW takes the current time, e.g. 1,700,000,000,123 ms becomes 1,700,000,000 s; SPECIFIC_DATE
     * takes local midnight of the picked day; both are cut to whole seconds before the milestone
     * fetch starts.
     */
    public void startClicked(View view){
        Log.d(TAG, " [addPlantClicked] ");
        // Adding to starting date
        if (mPlantStartingDate == Plant.STARTING_DATE.NOW) {
//          can be multiplied by 1000 to be converted to Date in java
            mStartingAtTime = System.currentTimeMillis()/1000;
        } else if (mPlantStartingDate == Plant.STARTING_DATE.SPECIFIC_DATE) {
//          can be multiplied by 1000 to be converted to Date in java
            mStartingAtTime = D2MS(mDatePicker.getMonth(),mDatePicker.getDayOfMonth(),mDatePicker.getYear(),0,0,0)/1000;
        }
        Log.d(TAG, " [starting at now] "+ mStartingAtTime);
        mAddedAtTime = System.currentTimeMillis()/1000;
        getMilestonesAndAddPlant();
    }

    public void starterPlantClicked(View view){
        tap(mStarterPlantButton);
    }

    /**
     * Builds the instant in the device's default time zone; month is zero-based as DatePicker
     * gives it, so month 2 and day 15 mean 15 March. Calendar.set leaves the millisecond field at
     * its value from getInstance(), and the /1000 in startClicked drops it.
     */
    private long D2MS(int month, int day, int year, int hour, int min, int sec){
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, hour, min, sec);
        return calendar.getTimeInMillis();
    }

    /**
     * Fetches the plant's milestone list keyed by its PID, with the current user's token as the
     * auth query parameter; the response arrives later on the handler, and only the JSON-array
     * success path saves the plant and leaves this screen, while failures only log and the user
     * stays here.
     */
    private void getMilestonesAndAddPlant() {
        User user = User.currentUser(EdynApp.getInstance());
        String milestonesPath = "https://garden-data.example/plants_milestones/" + mPlant.getPID() + ".json";
        String milestonesUrl = milestonesPath + "?auth="+ user.getFirebaseAuthToken();
        // the auth token is kept out of the log
        Log.d(TAG, " [MilestonesURL] "+ milestonesPath);

        Header contentType = new BasicHeader("Content-Type", "application/json");
        Header[] headers = {contentType};
        // Asynchronous call: startClicked returns before any of the handlers below run.
        EdynRestClient.getInstance().getFull(milestonesUrl, headers, null, new JsonHttpResponseHandler() {

            // The library calls this overload when the failure body cannot be parsed as JSON.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(TAG, "  [getMilestones] FAILURE " + responseString);
            }

            // Called when the failure body parses as a JSON object; errorResponse may be null,
            // hence the check.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(TAG, "  [FAILURE]  " + statusCode + " " +throwable.getMessage());
                if (errorResponse != null) {
                    Log.d(TAG, "  [FAILURE] " + errorResponse.toString());
                }
            }

            // Reached only when the body is a JSON array; it fills both maps from mPlant and the
            // times set in startClicked.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                Log.d(TAG, "  [getMilestones] SUCCESS " + timeline);
                // Turns the array into the four fixed milestone slots used below.
                PlantMilestone[] milestones = setMilestonesFromFirebase(timeline);

                Map<String,Object> updates = new HashMap<>();
                updates.put("name",mPlant.getName());
                updates.put("id",mPlant.getPID());
                updates.put("image_url",mPlant.getImageUrl());
                updates.put("starting_at",mStartingAtTime);
                updates.put("added_at",mAddedAtTime);
                // Stored as 1 or 0 rather than a boolean; STARTER and UNSELECTED both give 0.
                updates.put("from_seed", mPlantStage == Plant.PLANT_STAGE.FROM_SEED ? 1 : 0);
                // Empty here; the four milestones go separately in milestoneUpdates, keyed "0" to "3".
                updates.put("milestones","");

                // Keys "0" to "3" match the slot order of the array; a slot the timeline did not
                // fill is put in as null.
                Map<String,Object> milestoneUpdates = new HashMap<>();
                milestoneUpdates.put("0",milestones[0]);
                milestoneUpdates.put("1",milestones[1]);
                milestoneUpdates.put("2",milestones[2]);
                milestoneUpdates.put("3",milestones[3]);

                // Hands both maps and the PID to UpdateManager, which stores the plant and its
                // milestones.
                UpdateManager.getInstance().addPlant(updates, milestoneUpdates, mPlant.getPID());

                // tabIndex 1 picks the dashboard tab to show; this activity is not finished here,
                // so it stays on the back stack.
                startActivity(new Intent(AddPlantStartingActivity.this, DashboardActivity.class).putExtra("tabIndex",1));
            }

        });
    }

    /**
     * Each JSON object at position i becomes the milestone in slot i; the opt getters give "", 0
     * or false for missing keys, and an entry that is not an object leaves its slot null. With a
     * three-object timeline, slot 3 stays null.
     */
    private PlantMilestone[] setMilestonesFromFirebase(JSONArray timeline) {
        PlantMilestone[] milestones = new PlantMilestone[4];
        if (timeline != null) {
            for (int i = 0; i < timeline.length(); i++) {
                JSONObject milestoneObject = timeline.optJSONObject(i);
                Log.d(TAG, " [MILESTONE_OBJECT] "+ i +" : "+ milestoneObject);
                if (milestoneObject != null) {
                    milestones[i] = new PlantMilestone(
                            milestoneObject.optString("data"),
                            milestoneObject.optInt("index"),
                            milestoneObject.optString("mid"),
                            milestoneObject.optString("notes"),
                            milestoneObject.optBoolean("reached"),
                            milestoneObject.optString("summary"),
                            milestoneObject.optString("title"),
                            milestoneObject.optString("type")
                    );
                }
            }
        }
        return milestones;
    }

    /**
     * Restores a button's resting look: stage buttons enabled with white text, date buttons
     * disabled with partly transparent white text, all on a grey background at alpha 100 of 255.
     */
    private void init(Button butt) {
        if (butt == mSeedsButton) {
            mSeedsButton.setEnabled(true);
            mSeedsButton.setBackgroundColor(getResources().getColor(R.color.grey));
            mSeedsButton.setTextColor(getApplication().getResources().getColor(android.R.color.white));
            mSeedsButton.getBackground().setAlpha(100);
        }
        if (butt == mStarterPlantButton) {
            mStarterPlantButton.setEnabled(true);
            mStarterPlantButton.setBackgroundColor(getResources().getColor(R.color.grey));
            mStarterPlantButton.setTextColor(getApplication().getResources().getColor(android.R.color.white));
            mStarterPlantButton.getBackground().setAlpha(100);
        }
        if (butt == mNow) {
            mNow.setEnabled(false);
            mNow.setBackgroundColor(getResources().getColor(R.color.grey));
            mNow.setTextColor(getApplication().getResources().getColor(R.color.partial_transparent_white));
            mNow.getBackground().setAlpha(100);
        }
        if (butt == mSpecificDate) {
            mSpecificDate.setEnabled(false);
            mSpecificDate.setBackgroundColor(getResources().getColor(R.color.grey));
            mSpecificDate.setTextColor(getApplication().getResources().getColor(R.color.partial_transparent_white));
            mSpecificDate.getBackground().setAlpha(100);
        }
    }

    /**
     * Runs on the first stage pick after each resume. The mReady guard in tap() stops a later
     * stage change from re-enabling both date buttons and hiding the date picker again.
     */
    private void setReady() {
        mReady = true;
        mNow.setEnabled(true);
        mNow.setBackgroundColor(getResources().getColor(R.color.grey));
        mNow.setTextColor(getApplication().getResources().getColor(android.R.color.white));
        mNow.getBackground().setAlpha(100);
        mSpecificDate.setEnabled(true);
        mSpecificDate.setBackgroundColor(getResources().getColor(R.color.grey));
        mSpecificDate.setTextColor(getApplication().getResources().getColor(android.R.color.white));
        mSpecificDate.getBackground().setAlpha(100);
        mSpecDateLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * The tapped button becomes the selected one: disabled, black text and full view alpha, while
     * its partner is enabled with white text and a dimmed background; seeds and starter form one
     * pair, now and specific date the other.
     */
    private void tap(Button butt) {

        if (butt == mSeedsButton) {

            mPlantStage = Plant.PLANT_STAGE.FROM_SEED;

            mSeedsButton.setEnabled(false);
            mSeedsButton.setBackgroundColor(getResources().getColor(R.color.grey));
            mSeedsButton.setTextColor(getApplication().getResources().getColor(android.R.color.black));
            // View alpha is a float from 0 to 1, so 1 is fully opaque; the partner's dimming is
            // the int background alpha instead.
            mSeedsButton.setAlpha(1);

            mStarterPlantButton.setEnabled(true);
            mStarterPlantButton.setBackgroundColor(getResources().getColor(R.color.grey));
            mStarterPlantButton.setTextColor(getApplication().getResources().getColor(android.R.color.white));
            mStarterPlantButton.getBackground().setAlpha(100);

            // Only the first stage pick after a resume enables the date buttons; later picks leave
            // the date selection as it is.
            if (!mReady) {
                setReady();
            }
        }

        if (butt == mStarterPlantButton) {

            mPlantStage = Plant.PLANT_STAGE.STARTER;

            mStarterPlantButton.setEnabled(false);
            mStarterPlantButton.setBackgroundColor(getResources().getColor(R.color.grey));
            mStarterPlantButton.setTextColor(getApplication().getResources().getColor(android.R.color.black));
            mStarterPlantButton.setAlpha(1);

            mSeedsButton.setEnabled(true);
            mSeedsButton.setBackgroundColor(getResources().getColor(R.color.grey));
            mSeedsButton.setTextColor(getApplication().getResources().getColor(android.R.color.white));
            mSeedsButton.getBackground().setAlpha(100);

            if (!mReady) {
                setReady();
            }
        }

        if (butt == mNow) {

            mPlantStartingDate = Plant.STARTING_DATE.NOW;

            // Any date choice enables Start and marks it yellow; onResume greys it again.
            mAddPlantButton.setEnabled(true);
            mAddPlantButton.setTextColor(getResources().getColor(R.color.edynYellow));

            mNow.setEnabled(false);
            mNow.setBackgroundColor(getResources().getColor(R.color.grey));
            mNow.setTextColor(getApplication().getResources().getColor(android.R.color.black));
            mNow.setAlpha(1);
            mSpecificDate.setEnabled(true);
            mSpecificDate.setBackgroundColor(getResources().getColor(R.color.grey));
            mSpecificDate.setTextColor(getApplication().getResources().getColor(android.R.color.white));
            mSpecificDate.getBackground().setAlpha(100);
            // Hides the date picker because NOW needs no date.
            mSpecDateLayout.setVisibility(View.INVISIBLE);
        }

        if (butt == mSpecificDate) {

            mPlantStartingDate = Plant.STARTING_DATE.SPECIFIC_DATE;

            mAddPlantButton.setEnabled(true);
            mAddPlantButton.setTextColor(getResources().getColor(R.color.edynYellow));

            mNow.setEnabled(true);
            mNow.setBackgroundColor(getResources().getColor(R.color.grey));
            mNow.setTextColor(getApplication().getResources().getColor(android.R.color.white));
            mNow.getBackground().setAlpha(100);
            mSpecificDate.setEnabled(false);
            mSpecificDate.setBackgroundColor(getResources().getColor(R.color.grey));
            mSpecificDate.setTextColor(getApplication().getResources().getColor(android.R.color.black));
            mSpecificDate.setAlpha(1);
            // Shows the date picker for the specific-date path.
            mSpecDateLayout.setVisibility(View.VISIBLE);
            // Each tap on specific date resets the picker to today and installs a fresh listener;
            // that listener updates the labels on each change the picker reports.
            mDatePicker.init(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Log.d(TAG, " year " + year + "  monthOfYear " + monthOfYear+ " dayOfMonth " + dayOfMonth);
                    mTextViewWhen.setText(dayOfMonth + " " + dayOfMonth + " " + year);
                    // The second setText replaces the first; with monthOfYear 2 and dayOfMonth 5
                    // the label reads "Mar 5" followed by the year.
                    mTextViewWhen.setText(MONTH_NAMES_HACK[monthOfYear] + " " + dayOfMonth + " " + year);
                    // Compares year, then month, then day against today: a past date reads
                    // "Planted on", and today or a future date reads "Alert me on". For example,
                    // yesterday's day in this month and year reaches the day-less branch and gives
                    // "Planted on".
                    if(year < Calendar.getInstance().get(Calendar.YEAR)){
                        mTextViewAction.setText("Planted on");
                    }else if (year > Calendar.getInstance().get(Calendar.YEAR)){
                        mTextViewAction.setText("Alert me on");
                    }else if (monthOfYear < Calendar.getInstance().get(Calendar.MONTH)){
                        mTextViewAction.setText("Planted on");
                    }else if (monthOfYear > Calendar.getInstance().get(Calendar.MONTH)){
                        mTextViewAction.setText("Alert me on");
                    }else if (dayOfMonth < Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
                        mTextViewAction.setText("Planted on");
                    }else if (dayOfMonth > Calendar.getInstance().get(Calendar.DAY_OF_MONTH)){
                        mTextViewAction.setText("Alert me on");
                    }else{
                        mTextViewAction.setText("Alert me on");
                    }
                }
            });
        }
    }

    /**
     * Does nothing when there is no default garden or its qualifier equals the one last drawn, so
     * repeated events do not reload and re-blur the same image.
     */
    private void updateUI(){
        Garden garden = Garden.getDefaultGarden(this.getApplicationContext());
        if(garden != null && garden.weatherBackgroundQualifier() != this.mOldSkyQualifier) {
            Bitmap image = garden.weatherBackgroundImage();
            this.mBackgroundImageView.setImageBitmap(image);
            // The blur is applied after the new bitmap is set, so it works on the new image.
            BlurBuilder.applyWeatherBlur(this.mBackgroundImageView);
            this.mOldSkyQualifier = garden.weatherBackgroundQualifier();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " [onCreate] ");
        // Entering slides in from the left; leaving slides back to the right.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        setContentView(R.layout.activity_add_plant_starting);

        mAddPlantButton = (Button) findViewById(R.id.addStart);
        mBackgroundImageView = (ImageView) findViewById(R.id.add_plant_starting_activity_background);

        mSpecDateLayout = (LinearLayout) findViewById(R.id.add_plant_starting_when_fragment_specDate);
        // The date picker block starts hidden until specific date is tapped.
        mSpecDateLayout.setVisibility(View.INVISIBLE);
        mNow = (Button) findViewById(R.id.add_plant_starting_when_fragment_now);
        mSpecificDate = (Button) findViewById(R.id.add_plant_starting_when_fragment_specific_date);
        mSeedsButton = (Button) findViewById(R.id.add_plant_starting_what_seeds);
        mStarterPlantButton = (Button)findViewById(R.id.add_plant_starting_what_start_plant);
        mTextViewAction = (TextView) findViewById(R.id.add_plant_starting_when_fragment_textViewAction);
        mTextViewWhen = (TextView) findViewById(R.id.add_plant_starting_when_fragment_textViewWhen);
        mDatePicker = (DatePicker) findViewById(R.id.add_plant_starting_when_fragment_date_picker);


        // Custom Fonts
        Button addStart = (Button) findViewById(R.id.addStart);
        // addStart finds the same view as mAddPlantButton, since both use R.id.addStart.
        addStart.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        TextView headerTitle = (TextView) findViewById(R.id.headerTitleV);
        headerTitle.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaBold());
        Button backButton = (Button) findViewById(R.id.backButV);
        backButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        mNow.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mSpecificDate.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mSeedsButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mStarterPlantButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextViewAction.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());
        mTextViewWhen.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaRegular());

        updateUI();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onEvent is only delivered while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume(){
        super.onResume();
        Log.d(TAG, " [onResume] ");
        // The plant is looked up again from the launching intent on every resume.
        String plantId = getIntent().getStringExtra("plantId");
        mPlant = Plant.getPlant(plantId, this);
        // Restores each button's default look and enabled state on every resume, and forgets the
        // stage and date they showed, so a stage pick enables the date buttons again.
        mReady = false;
        mPlantStage = Plant.PLANT_STAGE.UNSELECTED;
        mPlantStartingDate = Plant.STARTING_DATE.UNSELECTED;
        mAddPlantButton.setEnabled(false);
        // An ARGB colour int with alpha 0x80, about half opacity, marking Start as inactive.
        mAddPlantButton.setTextColor(0x80FFFFFF);
        // Each init call restores one button's resting look; the date buttons come out disabled
        // until a stage pick runs setReady.
        init(mStarterPlantButton);
        init(mSeedsButton);
        init(mNow);
        init(mSpecificDate);
    }

}
