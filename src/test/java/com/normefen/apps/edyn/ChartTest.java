package com.normefen.apps.edyn;

import android.app.AlertDialog;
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
import com.normefen.apps.edyn.views.GraphView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChartTest extends AppTest {

    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void aQuadrantOrTheWeatherBoxOpensItsChartFilledFromTheInsights() throws Exception {
        DashboardActivity dashboard = signIn();
        waitUntil("insights layout", () -> EdynApp.getInstance().getPref("insights_layout") != null);
        DashboardFragment quadrants = DashboardTest.dashboard(dashboard);
        quadrants.onQuadrantSelected(4);
        assertEquals("kSensorTemperature", shadowOf(dashboard).getNextStartedActivity().getStringExtra("metric"));
        quadrants.onQuadrantSelected(3);
        ChartActivity chart = next(dashboard, ChartActivity.class);
        assertEquals("kSensorMoisture", chart.getIntent().getStringExtra("metric"));
        idle(400);
        assertEquals(1f, chart.getFragmentManager().findFragmentById(R.id.fragmentBloc).getView().getAlpha(), 0);
        DashboardTest.draw(chart);
        List<View> views = new ArrayList<>();
        collect(chart.getWindow().getDecorView(), views);
        StringBuilder texts = new StringBuilder();
        GraphView graph = null;
        for (View v : views) {
            if (v instanceof TextView) texts.append(((TextView) v).getText()).append('|');
            if (v instanceof GraphView) graph = (GraphView) v;
        }
        // header: title and state from the insights, 24h mean 41 of ideal 40, the status summary
        assertTrue(texts.toString(), texts.toString().contains("Soil moisture\nIdeal|102%|Soil moisture is ideal|Soil moisture this week|7 days|"));
        GraphView week = graph;
        waitUntil("graph data", () -> week.getWidgetModel().graphViewDatapointCount(week) == 7);
        DashboardTest.draw(chart);
    }

    @Test
    public void theSunArcFollowsTheDayAndKeypathsReachNestedValues() throws Exception {
        DashboardActivity dashboard = signIn();
        long now = System.currentTimeMillis() / 1000;
        SunsetSunrizeModel sun = new SunsetSunrizeModel(new JSONObject().put("sunrize", now - 60).put("sunset", now + 60));
        assertEquals(0.5f, sun.scaleForChartProgress(new ChartArch(dashboard)), 0.05f);
        assertEquals(41, new MyRefKeypathDictionary("{\"moisture\":{\"header\":{\"value\":41}}}").valueForKeyPath("moisture.header.value"));
    }

    @Test
    public void withNoInsightsLayoutYetAQuadrantSaysTheServerIsUnreachable() throws Exception {
        LoginRegisterActivity login = openLogin();
        fillIn(login, R.id.emailEditV, "gardener@example.com");
        fillIn(login, R.id.pwdEditV, "garden123");
        login.findViewById(R.id.actionButV).performClick();
        waitUntil("dashboard", () -> shadowOf(login).peekNextStartedActivity() != null);
        Firebase.goOffline();
        DashboardActivity dashboard = next(login, DashboardActivity.class);
        DashboardTest.dashboard(dashboard).onQuadrantSelected(0);
        Firebase.goOnline();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dashboard.getString(R.string.failure_check_internet_connection), shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }
}
