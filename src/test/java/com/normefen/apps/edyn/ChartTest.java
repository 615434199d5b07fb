/*
 * Opens chart screens from dashboard quadrants against the seeded insights and checks what they
 * show and draw. collect flattens a view tree so tests can scan every view. Noting records text
 * positions and oval columns instead of drawing them, so geometry can be asserted without reading
 * pixels. Tests first wait for the insights layout preference that quadrant taps need. They also
 * wait for the graph to report seven points before drawing. The last test takes Firebase offline
 * before the dashboard exists, to reach the failure path.
 */
package com.normefen.apps.edyn;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.client.Firebase;
import com.normefen.apps.edyn.activities.ChartActivity;
import com.normefen.apps.edyn.activities.DashboardActivity;
import com.normefen.apps.edyn.activities.LoginRegisterActivity;
import com.normefen.apps.edyn.fragments.DashboardFragment;
import com.normefen.apps.edyn.models.graph.MyRefKeypathDictionary;
import com.normefen.apps.edyn.models.graph.SunsetSunrizeModel;
import com.normefen.apps.edyn.views.ChartArch;
import com.normefen.apps.edyn.views.GraphButton;
import com.normefen.apps.edyn.views.GraphView;
import com.normefen.apps.edyn.views.GraphWidgetFactory;
import com.normefen.apps.edyn.views.HeaderWidget;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChartTest extends AppTest {

    static void collect(View v, List<View> out) {
        out.add(v);
        // Depth-first, each parent before its children, so the list follows the tree's order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** A canvas that notes where each text is drawn and the column of each oval. */
    static class Noting extends Canvas {
        /**
         * Keyed by text, so a string drawn twice keeps only its last position.
         */
        final Map<String, PointF> texts = new HashMap<>();
        final Set<Integer> ovals = new HashSet<>();

        Noting() {
            // A 320 by 470 bitmap backs the canvas; only calls that are not overridden draw into
            // it.
            super(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.put(text, new PointF(x, y));
        }

        @Override
        public void drawOval(RectF oval, Paint paint) {
            // Rounds the centre x, so several ovals in the same column count once.
            ovals.add(Math.round(oval.centerX()));
        }
    }

    static GraphView graph(ChartActivity chart) {
        List<View> views = new ArrayList<>();
        collect(chart.getWindow().getDecorView(), views);
        // Returns the first GraphView in tree order, or null if the chart shows none.
        for (View v : views) if (v instanceof GraphView) return (GraphView) v;
        return null;
    }

    @Test
    public void aQuadrantOrTheWeatherBoxOpensItsChartFilledFromTheInsights() throws Exception {
        DashboardActivity dashboard = signIn();
        waitUntil("insights layout", () -> EdynApp.getInstance().getPref("insights_layout") != null);
        DashboardFragment quadrants = DashboardTest.dashboard(dashboard);
        // Quadrant 4's intent is read and dropped, so that quadrant 3's chart is the next started
        // activity.
        quadrants.onQuadrantSelected(4);
        assertEquals("kSensorTemperature", shadowOf(dashboard).getNextStartedActivity().getStringExtra("metric"));
        quadrants.onQuadrantSelected(3);
        ChartActivity chart = next(dashboard, ChartActivity.class);
        assertEquals("kSensorMoisture", chart.getIntent().getStringExtra("metric"));
        idle(400);
        // After 400 ms of looper time, the chart fragment's view is fully opaque.
        assertEquals(1f, chart.getFragmentManager().findFragmentById(R.id.fragmentBloc).getView().getAlpha(), 0);
        DashboardTest.draw(chart);
        List<View> views = new ArrayList<>();
        collect(chart.getWindow().getDecorView(), views);
        StringBuilder texts = new StringBuilder();
        GraphView graph = null;
        for (View v : views) {
            if (v instanceof TextView) texts.append(((TextView) v).getText()).append('|');
            if (v instanceof GraphView) graph = (GraphView) v;
            // Every graph button shown must be selected.
            if (v instanceof GraphButton) assertTrue(v.isSelected());
        }
        // header: title and state from the insights, 24h mean 41 of ideal 40, the status summary
        assertTrue(texts.toString(), texts.toString().contains("Soil moisture\nIdeal|102%|Soil moisture is ideal|Soil moisture this week|7 days|"));
        GraphView week = graph;
        // Graph data arrives over the network, so the test polls until seven points are counted.
        waitUntil("graph data", () -> week.getWidgetModel().graphViewDatapointCount(week) == 7);
        DashboardTest.draw(chart);

        // a header widget without title or problem, an arch with its moon label over its middle
        HeaderWidget header = new HeaderWidget(chart);
        // Only the warning flag is given, so the subtitle holds just a newline and two spaces.
        header.setData(new JSONObject("{\"has_warning\": \"true\"}"));
        ((ViewGroup) chart.findViewById(android.R.id.content)).addView(header);
        assertEquals("\n  ", ((TextView) header.findViewById(R.id.subtitleV)).getText().toString());
        ChartArch arch = (ChartArch) new GraphWidgetFactory().createWidgetOfType(chart, "light_moon", new JSONObject(
                "{\"sunrize\": 1462100000, \"sunset\": 1462150000, \"moon_phase_name\": \"Full moon\", \"moon_phase\": \"full\"}"));
        // Layout gives the arch its size before it is drawn into the noting canvas.
        arch.layout(0, 0, 320, 180);
        Noting canvas = new Noting();
        arch.draw(canvas);
        // The moon label's x must lie within half a pixel of the midpoint between the start and
        // end labels.
        assertEquals((canvas.texts.get(arch.mStartLabel).x + canvas.texts.get(arch.mEndLabel).x) / 2, canvas.texts.get("Full moon").x, 0.5f);
    }

    @Test
    public void theSmoothAndTheLineChartsDrawEveryPointThatHasAValue() throws Exception {
        // Marks the third day of the temperature week as having no value before sign-in fetches
        // it.
        sServer.set("insights/g-001/temperature_week/data/2/no_value", true);
        DashboardActivity dashboard = signIn();
        waitUntil("insights layout", () -> EdynApp.getInstance().getPref("insights_layout") != null);
        // Quadrant 1's chart must draw no ovals; quadrant 4's temperature chart draws one per day
        // that has a value.
        for (int quadrant : new int[] {1, 4}) {
            DashboardTest.dashboard(dashboard).onQuadrantSelected(quadrant);
            ChartActivity chart = next(dashboard, ChartActivity.class);
            GraphView graph = graph(chart);
            waitUntil("graph data", () -> graph.getWidgetModel().graphViewDatapointCount(graph) == 7);
            Noting canvas = new Noting();
            chart.getWindow().getDecorView().draw(canvas);
            // the temperature's dots and markers: none in Wednesday's column
            assertEquals(quadrant == 4 ? 6 : 0, canvas.ovals.size());
        }
    }

    @Test
    public void theSunArcFollowsTheDayAndKeypathsReachNestedValues() throws Exception {
        DashboardActivity dashboard = signIn();
        // Seconds, the unit of the sunrize and sunset fields.
        long now = System.currentTimeMillis() / 1000;
        SunsetSunrizeModel sun = new SunsetSunrizeModel(new JSONObject().put("sunrize", now - 60).put("sunset", now + 60));
        // Now lies halfway between a sunrise a minute ago and a sunset a minute ahead, so the
        // progress is about 0.5.
        assertEquals(0.5f, sun.scaleForChartProgress(new ChartArch(dashboard)), 0.05f);
        // Each dot in the keypath steps one object deeper, down to the number.
        assertEquals(41, new MyRefKeypathDictionary("{\"moisture\":{\"header\":{\"value\":41}}}").valueForKeyPath("moisture.header.value"));
    }

    @Test
    public void withNoInsightsLayoutYetAQuadrantSaysTheServerIsUnreachable() throws Exception {
        LoginRegisterActivity login = openLogin();
        fillIn(login, R.id.emailEditV, "gardener@example.com");
        fillIn(login, R.id.pwdEditV, "garden123");
        login.findViewById(R.id.actionButV).performClick();
        // Waits for the start without taking the intent, so Firebase can go offline before the
        // dashboard is built.
        waitUntil("dashboard", () -> shadowOf(login).peekNextStartedActivity() != null);
        Firebase.goOffline();
        DashboardActivity dashboard = next(login, DashboardActivity.class);
        DashboardTest.dashboard(dashboard).onQuadrantSelected(0);
        // Back online at once so later tests are unaffected; the alert has already been shown.
        Firebase.goOnline();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // With no layout preference, the quadrant tap shows the connection alert and starts
        // nothing.
        assertEquals(dashboard.getString(R.string.failure_check_internet_connection), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
