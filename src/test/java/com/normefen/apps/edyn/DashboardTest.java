/*
 * Drives the signed-in dashboard under Robolectric and checks what it shows and where its taps
 * lead: the garden name, quadrant scales and art, the weather box, the valve view, the warning
 * button, the chart a quadrant opens and the garden switcher. Most tests start from signIn() and
 * call draw() before reading values, so the views' drawing code has already run. The static
 * helpers find the first pager page, read a private field of DashboardView and send taps through
 * the window's root view.
 */
package com.normefen.apps.edyn;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.DeviceProfilesActivity;
import com.normefen.apps.edyn.common.DatabaseHelper;
import com.normefen.apps.edyn.fragments.DashboardFragment;
import com.normefen.apps.edyn.fragments.SwitchDeviceFragment;
import com.normefen.apps.edyn.models.Garden;
import com.normefen.apps.edyn.models.NotificationName;
import com.normefen.apps.edyn.views.DashboardView;
import com.normefen.apps.edyn.views.TextViewUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends AppTest {

    /**
     * Looks the fragment up by the tag a FragmentPagerAdapter gives the page at position 0, built
     * from the pager's view id. It returns null if that page has not been created yet, and the
     * cast fails if the first page is ever something other than a DashboardFragment.
     */
    static DashboardFragment dashboard(DashboardActivity activity) {
        return (DashboardFragment) activity.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    /** Draws the screen as the phone would. */
    static void draw(android.app.Activity activity) {
        // Renders the whole window, from the decor view down, into an offscreen 320 by 470
        // ARGB_8888 bitmap. Every view's drawing code runs as it would on screen, and the bitmap
        // is then thrown away.
        activity.getWindow().getDecorView().draw(new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(320, 470, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** What the dashboard's weather box shows, as DashboardView holds it. */
    static Bundle weatherBox(DashboardActivity activity) throws Exception {
        // Reads the private mWeatherBundle through reflection. Renaming that field in
        // DashboardView breaks this helper at run time, with NoSuchFieldException, rather than at
        // compile time.
        Field weather = DashboardView.class.getDeclaredField("mWeatherBundle");
        weather.setAccessible(true);
        return (Bundle) weather.get(activity.findViewById(R.id.dashboardView));
    }

    static String text(View view) {
        // Casts without checking, so it only works on views that are TextViews.
        return ((TextView) view).getText().toString();
    }

    /** A finger's tap on the screen at (x, y) of the view, then the wait that confirms it as one tap. */
    static void tap(View view, float x, float y) {
        // The root view expects window coordinates, so the view's own offset in the window is
        // added to the given view-local x and y.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down and up share one down time, with the up stamped 50 ms later. Both go to the root
        // view, so normal hit testing picks the target, as it would for a real finger.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        idle(500);
    }

    @Test
    public void showsTheGardenItsQuadrantsWeatherValveAndMostUrgentWarning() throws Exception {
        // signIn() leaves Backyard, g-001, as the current garden, so everything asserted up to the
        // restart is that garden's data.
        DashboardActivity activity = signIn();
        assertEquals("Backyard", text(activity.findViewById(R.id.gardenTxtV)));
        draw(activity);
        DashboardFragment dashboard = dashboard(activity);
        // light 60 of ideal 50 and moisture 42 of 40 squashed just above 1; no raw reading keeps 0.3
        assertEquals(1.0167f, dashboard.scaleForQuadrant(0), 1e-4f);
        assertEquals(0.3f, dashboard.scaleForQuadrant(1), 1e-4f);
        // Quadrant 3 also ends just above 1 and has no notification. In the last test the Patio's
        // same quadrant is squashed to 0.3 and flagged.
        assertEquals(1.0048f, dashboard.scaleForQuadrant(3), 1e-4f);
        assertFalse(dashboard.quadrantHasNotification(3));
        // Read after draw(), the box holds the weather as display strings, already formatted with
        // the degree sign and a lower-case am or pm.
        Bundle box = weatherBox(activity);
        assertEquals("22°", box.getString("tempStr"));
        assertEquals("9:00 am", box.getString("timeStr"));
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        // Readings reach the local database some time after sign-in, so the query is polled until
        // the sensor's row exists. The timestamp is then compared with a delta of 0, which means
        // exact equality.
        waitUntil("the sensor's readings", () -> !db.getLatestReadingDao().queryForEq("id", "sns-001").isEmpty());
        assertEquals(1462197600d, db.getLatestReadingDao().queryForEq("id", "sns-001").get(0).getMoistureTime(), 0);
        // a temperature with its unit drawn as the phone draws for the app's target SDK
        int compatibility = ReflectionHelpers.getStaticField(android.graphics.Canvas.class, "sCompatibilityVersion");
        ReflectionHelpers.callStaticMethod(android.graphics.Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, 28));
        // A new TextViewUnit with a fixed 100 by 50 layout is drawn on its own, apart from
        // wherever the dashboard places its own temperature.
        TextViewUnit temperature = new TextViewUnit(activity);
        temperature.setText(box.getString("tempStr"));
        temperature.layout(0, 0, 100, 50);
        temperature.draw(new android.graphics.Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        ReflectionHelpers.callStaticMethod(android.graphics.Canvas.class, "setCompatibilityVersion",
                ReflectionHelpers.ClassParameter.from(int.class, compatibility));
        // Backyard, whose devices include a valve, shows the simple valve view. The Patio in the
        // last test leaves it INVISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.valveDashboardViewSimple).getVisibility());

        // The button shows a single message. For Backyard it is the valve's low battery, the same
        // warning DeviceProfilesTest finds on the valve's battery row.
        View warning = activity.findViewById(R.id.dashWarningButW);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals("Valve battery is low", text(warning));
        // The click opens the current garden's device profiles, with the garden's id in the
        // gardenId extra.
        warning.performClick();
        DeviceProfilesActivity info = next(activity, DeviceProfilesActivity.class);
        assertEquals("g-001", info.getIntent().getStringExtra("gardenId"));
        assertEquals("Backyard", text(info.findViewById(R.id.headerTitleV)));
    }

    @Test
    public void eachQuadrantDrawsItsOwnArtOverTheWholeQuadrant() throws Exception {
        DashboardActivity activity = signIn();
        draw(activity);
        // Half the outer bounds' width is one quadrant's width, which is the minimum each pattern
        // bitmap must reach. A null pattern fails the same assertion.
        float quadrant = ((DashboardView) activity.findViewById(R.id.dashboardView)).getOutterBounds().width() / 2;
        for (int k = 0; k < 4; k++) {
            // art smaller than its quadrant is blown up; none at all leaves the quadrant plain red
            Bitmap art = dashboard(activity).patternForQuadrant(k);
            assertTrue("quadrant " + k, art != null && art.getWidth() >= quadrant);
        }
    }

    @Test
    public void onATabletEachQuadrantKeepsItsWholeArt() throws Exception {
        // The qualifiers must be set before the activity is created, so that signIn() builds the
        // dashboard for an 800 by 1280 dp screen.
        RuntimeEnvironment.setQualifiers("w800dp-h1280dp");
        DashboardActivity activity = signIn();
        draw(activity);
        for (int k = 0; k < 4; k++) {
            // On this screen every pattern must come out exactly 144 pixels wide. The default-size
            // test only asks that it cover its quadrant.
            assertEquals("quadrant " + k, 144, dashboard(activity).patternForQuadrant(k).getWidth());
        }
    }

    @Test
    @Config(qualifiers = "w640dp-h1000dp")
    public void aTapOnAQuadrantAsDrawnOpensItsChart() throws Exception {
        DashboardActivity activity = signIn();
        // The tap is only checked against a metric once the insights_layout preference has been
        // stored after sign-in.
        waitUntil("insights layout", () -> EdynApp.getInstance().getPref("insights_layout") != null);
        draw(activity);
        DashboardView view = (DashboardView) activity.findViewById(R.id.dashboardView);
        float side = view.getOutterBounds().width();
        // the middle of the turned square as drawn: its diagonal centred in the height, 5dp higher
        float middle = (view.getHeight() - side * (float) Math.sqrt(2)) / 2 - 5 + side / 2;
        // The tap lands 60 left of the horizontal centre and 30 above that point, where the
        // moisture quadrant is drawn. The chart it opens is read from the metric extra of the next
        // started intent.
        tap(view, view.getWidth() / 2f - 60, middle - 30);
        assertEquals("kSensorMoisture", shadowOf(activity).getNextStartedActivity().getStringExtra("metric"));
    }

    @Test
    public void theGardenSwitcherSlidesInOverTheBlurredDashboardAndOutAgain() throws Exception {
        DashboardActivity activity = signIn();
        draw(activity);
        View dashboard = activity.findViewById(R.id.dashboardView);
        View blurred = activity.findViewById(R.id.blurBgV);
        // Clicking the garden name opens SwitchDeviceFragment. The 1000 ms idle lets the slide and
        // fade animations finish before their end values are checked.
        activity.findViewById(R.id.gardenTxtV).performClick();
        idle(1000);
        View switcher = activity.getFragmentManager().findFragmentByTag("SwitchDeviceFragment").getView();
        // Fully slid in, the switcher sits at translation 0, the blurred copy is opaque and the
        // dashboard itself is transparent.
        assertEquals(0f, switcher.getTranslationY(), 0f);
        assertEquals(1f, blurred.getAlpha(), 0f);
        assertEquals(0f, dashboard.getAlpha(), 0f);
        // Back pops the switcher: it slides up by its own height while the two alphas swap back.
        // Its view was kept from before, so its final translation can still be read.
        activity.onBackPressed();
        idle(1000);
        assertEquals(-switcher.getHeight(), switcher.getTranslationY(), 0f);
        assertEquals(0f, blurred.getAlpha(), 0f);
        assertEquals(1f, dashboard.getAlpha(), 0f);
    }

    @Test
    public void withoutConnectivityTheWarningButtonSaysSo() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to null before sign-in, so the dashboard has no connectivity
        // from the moment it is created.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        View warning = signIn().findViewById(R.id.dashWarningButW);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.failure_dash_no_connectivity), text(warning));
        // No current garden either (its stored garden gone after a restart): the tap opens nothing.
        EdynApp.getInstance().setCurrentGarden(null);
        // Nothing is asserted after the click. The test passes as long as handling the tap with no
        // current garden throws nothing.
        warning.performClick();
    }

    @Test
    public void withoutADefaultGardenTheTabsStillSwitch() throws Exception {
        DashboardActivity activity = signIn();
        // The key names a garden that does not exist, and the event makes the dashboard react to
        // the changed selection.
        EdynApp.getInstance().savePref("default_garden_key", "no-such-garden");
        EventBus.getDefault().post(new NotificationName(NotificationName.Name.kNotificationSelectedGardenChanged));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        // Switching away and back passes if the pager lands on the first tab and no handler throws
        // over the unknown garden.
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void theGardenNameSwitchesToAnotherGardenForGood() throws Exception {
        DashboardActivity activity = signIn();
        // Both of the account's gardens must be in the local database before the switcher can list
        // them.
        waitUntil("both gardens", () -> Garden.getAllGardens(activity).size() == 2);
        draw(activity);
        activity.findViewById(R.id.gardenTxtV).performClick();
        idle(1000);
        SwitchDeviceFragment switcher = (SwitchDeviceFragment) activity.getFragmentManager().findFragmentByTag("SwitchDeviceFragment");
        // Its view made anew, as when it comes back from the back stack: each garden still once.
        activity.getFragmentManager().beginTransaction().detach(switcher).commitNow();
        // commitNow runs each transaction at once, so the view is destroyed and rebuilt before the
        // list is counted.
        activity.getFragmentManager().beginTransaction().attach(switcher).commitNow();
        idle(100);
        RecyclerView diamonds = (RecyclerView) activity.findViewById(R.id.HSV);
        // Two adapter items and two child views show that rebuilding the view did not add the
        // gardens a second time.
        assertEquals(2, diamonds.getAdapter().getItemCount());
        assertEquals(2, diamonds.getChildCount());
        draw(activity);
        // the Patio's diamond scrolled half out at the left: a tap on it right of its middle
        View patio = diamonds.getChildAt(1);
        // Example: with the Patio at left 300 and 200 wide, the offset is -400, so its left moves
        // to -100 and its middle to x 0 of the list.
        diamonds.offsetChildrenHorizontal(-patio.getLeft() - patio.getWidth() / 2);
        // The tap falls 2 pixels right of that middle, on the half still inside the list, a
        // quarter of the width down.
        tap(patio, patio.getWidth() / 2f + 2, patio.getWidth() / 4f);
        idle(1000);
        // Choosing the Patio stores it as the default garden and pops the switcher off the back
        // stack.
        assertEquals("g-002", EdynApp.getInstance().getPref("default_garden_key"));
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertEquals("Patio", text(activity.findViewById(R.id.gardenTxtV)));
        draw(activity);
        // The weather box, quadrants, valve view and warning now all follow the Patio's data.
        assertEquals("9:30 pm", weatherBox(activity).getString("timeStr"));
        DashboardFragment dashboard = dashboard(activity);
        // moisture 12 of ideal 40, in danger
        assertEquals(0.3f, dashboard.scaleForQuadrant(3), 1e-4f);
        assertTrue(dashboard.quadrantHasNotification(3));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.valveDashboardViewSimple).getVisibility());
        assertEquals("Weak Wi-Fi signal", text(activity.findViewById(R.id.dashWarningButW)));

        // Launching the app again from the splash shows the Patio, so the choice survives a
        // restart.
        android.app.Activity splash = launch();
        idle(1000);
        assertEquals("Patio", text(awaitNext(splash, DashboardActivity.class).findViewById(R.id.gardenTxtV)));
    }
}
