/*
 * Shows a plant's detail screen: a background taken from the default garden and blurred, an
 * add-plant button in the header, and a ViewPager of three lower fragments that each show one HTML
 * page. onCreate sets up the views, calls updateUI and starts fetchPlantDetail. fetchPlantDetail
 * splits the JSON response into overview, planting and milestones pages, wraps each one with
 * shared CSS and stores it in a field. The response and the fragment attachments can arrive in
 * either order, so both onAttachFragment and the success handler push whatever html and fragment
 * are already present. Between onStart and onStop, EventBus delivers garden events, and each of
 * those events reruns updateUI.
 */
package com.normefen.apps.edyn.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.R;
import com.normefen.apps.edyn.adapters.PlantDetailsAdapter;
import com.normefen.apps.edyn.common.BlurBuilder;
import com.normefen.apps.edyn.common.EdynRestClient;
import com.normefen.apps.edyn.common.Log;
import com.normefen.apps.edyn.fragments.PlantDetailsLowerMilestonesFragment;
import com.normefen.apps.edyn.fragments.PlantDetailsLowerOverviewFragment;
import com.normefen.apps.edyn.fragments.PlantDetailsLowerPlantingFragment;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.models.User;
import com.normefen.apps.edyn.views.ButtonToRight;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlantDetailsActivity extends Activity {

    private static final String TAG = PlantDetailsActivity.class.getSimpleName() + " [EDYN] ";

    private ImageView mBackgroundImageView;
    /**
     * Qualifier of the background last drawn. updateUI skips redrawing while the default garden's
     * qualifier still equals it. It starts at 0, before anything has been drawn.
     */
    private int mOldSkyQualifier;

    // header
    private ButtonToRight mAddPlantButton;

    /**
     * Full HTML documents built by fetchPlantDetail. They stay null until a response has been
     * parsed successfully.
     */
    private String mOverviewHtml;
    private String mPlantingHtml;

    private String mMilestonesHtml;

    // kept so that html arriving after a fragment has attached can still be loaded into it
    private PlantDetailsLowerOverviewFragment mPlantDetailsLowerOverviewFragment;
    private PlantDetailsLowerPlantingFragment mPlantDetailsLowerPlantingFragment;
    private PlantDetailsLowerMilestonesFragment mPlantDetailsLowerMilestonesFragment;

    /**
     * Passes the same plantId extra that opened this screen on to AddPlantStartingActivity. This
     * screen stays on the back stack underneath it.
     */
    public void addPlantClicked(View v) {
        Log.d(TAG, " addPlantClicked ");

        Intent intent = new Intent(this, AddPlantStartingActivity.class);
        intent.putExtra("plantId", getIntent().getStringExtra("plantId"));
        startActivity(intent);
    }

    public void handleBack(View v) {
        finish();
        // Set after finish so the screen slides out to the right, mirroring the slide-in set in
        // onCreate.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Each branch stores the fragment and, if fetchPlantDetail has already built its html,
        // loads it at once. Otherwise the success handler loads it later through the stored
        // reference.
        if (fragment instanceof PlantDetailsLowerOverviewFragment) {
            mPlantDetailsLowerOverviewFragment = (PlantDetailsLowerOverviewFragment)fragment;
            if (mOverviewHtml != null) {
                mPlantDetailsLowerOverviewFragment.loadDataForView(mOverviewHtml);
            }
        }
        if (fragment instanceof PlantDetailsLowerPlantingFragment) {
            mPlantDetailsLowerPlantingFragment = (PlantDetailsLowerPlantingFragment)fragment;
            if (mPlantingHtml != null) {
                mPlantDetailsLowerPlantingFragment.loadDataForView(mPlantingHtml);
            }
        }
        if (fragment instanceof PlantDetailsLowerMilestonesFragment) {
            mPlantDetailsLowerMilestonesFragment = (PlantDetailsLowerMilestonesFragment)fragment;
            if (mMilestonesHtml != null) {
                // The milestones page is loaded one second after attach, posted through the
                // background view's message queue. The other two pages load immediately.
                mBackgroundImageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPlantDetailsLowerMilestonesFragment.loadDataForView(mMilestonesHtml);
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Gives the system back key the same right-slide exit as handleBack.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /* Notifications */

    public void onEvent(NotificationName event) {
        // EventBus calls this while the activity is registered, between onStart and onStop. A
        // garden sync and a change of selected garden both go to updateUI, which ignores events
        // that leave the qualifier unchanged.
        Log.d(TAG, " [onEvent] " + event.toString() + " [time received] " + System.currentTimeMillis());
        if (event.getName() == NotificationName.Name.kNotificationGardensManagerSynced) {
            updateUI();
        }
        else if (event.getName() == NotificationName.Name.kNotificationSelectedGardenChanged) {
            updateUI();
        }
    }

    /* Helper methods */

    private void fetchPlantDetail() {
        final User user = User.currentUser(EdynApp.getInstance());
        // The URL is built from the plantId extra, with the current user's auth token added as a
        // query parameter. The header declares JSON content.
        String urlString = "https://plants-db.example/plants_ui/" + getIntent().getStringExtra("plantId") + ".json?auth=" + user.getFirebaseAuthToken();
        Log.d(TAG, " [fetchPlantDetail] " + getIntent().getStringExtra("plantId"));
        Header[] headers = {new BasicHeader("Content-Type", "application/json")};

        // The response is handled asynchronously. A failure is only logged, so the html fields
        // keep their values and the fragments get nothing new.
        EdynRestClient.getInstance().getFull(urlString, headers, null, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                Log.d(TAG, " fetchPlantDetail  FAILURE " + res);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(TAG, " fetchPlantDetail  SUCCESS ");
                // cancel if activity is not alive
                if (isFinishing()) {
                    return;
                }

                try {
                    // Expects a 'style' string of CSS and a 'pages' array whose first three
                    // entries each hold a 'body' string. A missing 'pages' or 'style' throws
                    // JSONException, which is caught below.
                    JSONObject objJSON = new JSONObject(response.toString());
                    JSONArray subObj = objJSON.getJSONArray("pages");
                    String cssText = objJSON.getString("style");

                    // 0 index is overview tab
                    JSONObject overview = subObj.optJSONObject(0);
                    // 1 index is planting tab
                    JSONObject planting = subObj.optJSONObject(1);
                    // 2 index is milestones tab
                    JSONObject milestones = subObj.optJSONObject(2);

                    // get body
                    String html_overview = overview.getString("body");
                    String html_planting = planting.getString("body");
                    String html_milestones = milestones.getString("body");

                    // this css targets this view only and will override the parsed ones
                    String overriding_css = "html{" +
                            "color : white;" +
                            "font-size : 12pt;" +
                            "font-family : 'ProximaNovaCond-Regular', sans-serif;" +
                            "src: url('" + "file:///android_asset/fonts/ProximaNovaCond-Regular.otf" + "');" +
                            "} " +
                            ".requirements .texts .label{" +
                            "padding: 5pt;" +
                            "font-size: 15pt;" +
                            "line-height: 20pt;" +
                            "} " +
                            ".requirements div.quadrant span{" +
                            "width: 64pt;" +
                            "} " +
                            ".requirements div.quadrant .light{" +
                            "top:20pt;" +
                            "left:28pt;" +
                            "font-size:14pt;" +
                            "} " +
                            ".requirements div.quadrant .nutrition{" +
                            "top:85pt;" +
                            "left:28pt;" +
                            "font-size:14pt;" +
                            "} " +
                            ".requirements div.quadrant .moisture{" +
                            "top:52pt;" +
                            "left:-4pt;" +
                            "font-size:14pt;" +
                            "} " +
                            ".requirements div.quadrant .humidity{" +
                            "top:52pt;" +
                            "left:60pt;" +
                            "font-size:14pt;" +
                            "}";
                    // The fixed rules come after cssText inside the same style element. Under the
                    // CSS cascade, later rules win when selectors are equally specific.
                    String css = "<style>" + cssText + overriding_css + "</style>";

                    // build the html
                    mOverviewHtml = "<html><head>" + css + "</head><body>" + html_overview + "</body></html>";
                    mPlantingHtml = "<html><head>" + css + "</head><body>" + html_planting + "</body></html>";
                    mMilestonesHtml = "<html><head>" + css + "</head><body>" + html_milestones + "</body></html>";

                    // Pushes the pages into fragments that attached before the response arrived.
                    // Fragments that attach later receive them in onAttachFragment instead. Here
                    // the milestones page loads without the one-second delay used there.
                    if (mPlantDetailsLowerOverviewFragment != null) {
                        mPlantDetailsLowerOverviewFragment.loadDataForView(mOverviewHtml);
                    }
                    if (mPlantDetailsLowerPlantingFragment != null) {
                        mPlantDetailsLowerPlantingFragment.loadDataForView(mPlantingHtml);
                    }
                    if (mPlantDetailsLowerMilestonesFragment != null) {
                        mPlantDetailsLowerMilestonesFragment.loadDataForView(mMilestonesHtml);
                    }
                }
                catch(JSONException e) {
                    // On a parse error none of the three html fields change, because they are
                    // assigned only after every lookup has succeeded.
                    Log.e(TAG, "  " + e);
                }
            }
        });
    }

    private void updateUI() {
        Log.d(TAG, " [updateUI] ");

        // update background Photo
        Garden currentGarden = Garden.getDefaultGarden(getApplicationContext());
        // Returns early when there is no default garden, or when its weather qualifier matches the
        // one already drawn. This keeps repeated events from rebuilding and re-blurring the same
        // bitmap.
        if (currentGarden == null || currentGarden.weatherBackgroundQualifier() == mOldSkyQualifier) {
            return;
        }

        Bitmap background = currentGarden.weatherBackgroundImage();
        mBackgroundImageView.setImageBitmap(background);
        BlurBuilder.applyWeatherBlur(mBackgroundImageView);

        // Recorded only after a draw, so a later call with the same qualifier does nothing.
        mOldSkyQualifier = currentGarden.weatherBackgroundQualifier();
    }

    /* Override life cycle methods */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, " [onCreate] ");

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        // Must run before setContentView, because Android rejects window features requested after
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_plant_details);

        // The adapter is given the activity's fragment manager, so the pages it creates attach to
        // this activity and pass through onAttachFragment.
        mBackgroundImageView = (ImageView) findViewById(R.id.backgroundV);
        ((ViewPager) findViewById(R.id.plantDetailsPager)).setAdapter(new PlantDetailsAdapter(getFragmentManager()));

        // header
        Drawable addDrawable = getResources().getDrawable(R.drawable.plus);
        // Halves the plus icon's intrinsic size: a 48x48 drawable gets bounds 0,0,24,24.
        // setCompoundDrawables draws with these bounds exactly as given.
        addDrawable.setBounds(0, 0, (int)(addDrawable.getIntrinsicWidth() / 2f), (int)(addDrawable.getIntrinsicHeight() / 2f));
        mAddPlantButton = (ButtonToRight) findViewById(R.id.plant_details_header_add_plant);
        mAddPlantButton.setCompoundDrawables(null, null, addDrawable, null);
        mAddPlantButton.setVisibility(View.VISIBLE);

        // fonts
        mAddPlantButton.setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());
        ((Button) findViewById(R.id.backButV)).setTypeface(EdynApp.getInstance().getTypeFaceProximaNovaCondRegular());

        // updateUI runs first to show the background. fetchPlantDetail then starts the network
        // load, whose result may arrive before or after the pager attaches its fragments.
        updateUI();

        fetchPlantDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, " onResume ");

        // hide adding a plant when the private_garden extra is set
        if (getIntent().hasExtra("private_garden")) {
            // onCreate always makes the button visible, so this check on each resume is what hides
            // it when the private_garden extra is present.
            mAddPlantButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onStart () {
        super.onStart();

        // Paired with the unregister in onStop, so onEvent only fires while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop () {
        // Unregisters before calling super.onStop, matching the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
