/*
 * Covers TrackerUtils, dynamic links and WazeUtils by their visible effects. These are the
 * Firebase Analytics log lines captured by ShadowLog, the flow call sent to the page, and the
 * intents the activity starts.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class ServicesTest extends AppHarness {

    /**
     * Returns all messages logged under the FirebaseAnalytics tag, one per line, in order.
     */
    private static String analytics() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void trackerLogsEventsWithTheCurrentScreen() {
        exec("TrackerUtils", "setVisitedScreen", "[\"Inicio\"]");
        // The arguments are value, parameter name and event name, and the event also carries the
        // screen set just before.
        exec("TrackerUtils", "sendEvent", "[\"produto\",\"42\",\"compra\"]");
        exec("TrackerUtils", "sendComponent", "[\"botaoComprar\"]");
        // The value comes first, then the property name, which is logged as nivel=ouro.
        exec("TrackerUtils", "sendUserProperty", "[\"ouro\",\"nivel\"]");
        String[] logged = analytics().split("\n");
        assertTrue(logged[0].startsWith("logEvent visited_screen") && logged[0].contains("screen_name=Inicio"));
        assertTrue(logged[1].startsWith("logEvent compra") && logged[1].contains("screen=Inicio") && logged[1].contains("produto=42"));
        assertTrue(logged[2].startsWith("logEvent component_click") && logged[2].contains("component=botaoComprar"));
        assertEquals("setUserProperty nivel=ouro", logged[3]);
    }

    @Test
    public void dynamicLinkRunsTheStoredFlowWithTheLinksLastSegment() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.page.link/?link=https://loja.example/produto/42"));
        activity.getSharedPreferences("dynamicLinkFlow", Context.MODE_PRIVATE).edit().putString("fluxo", "abrirProduto").commit();
        // A new activity launched with the link runs the flow stored under "fluxo", passing the
        // last path segment of the nested link, "42".
        Robolectric.buildActivity(app.class, link).setup();
        idle();
        assertTrue(page().contains("javascript:top.ebfFlowExecute(\"abrirProduto\", [\"42\"])"));

        activity.getSharedPreferences("dynamicLinkFlow", Context.MODE_PRIVATE).edit().clear().commit();
        // With the preference cleared, the same link runs no flow.
        Robolectric.buildActivity(app.class, link).setup();
        idle();
        assertTrue(page().stream().noneMatch(url -> url.contains("ebfFlowExecute")));
    }

    @Test
    public void wazeRequestsStartWazeAndALostConnectionBringsTheAppBack() {
        exec("WazeUtils", "startSDK", "[\"token\",-46.63,-23.55]");
        // startSDK takes longitude before latitude, and the Waze URI swaps them: -46.63, -23.55
        // becomes ll=-23.55,-46.63.
        assertEquals("waze://?ll=-23.55,-46.63&navigate=yes", shadowOf(activity).getNextStartedActivity().getDataString());
        exec("WazeUtils", "searchRequest", "[\"padaria\"]");
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        assertEquals("waze://?q=padaria", search.getDataString());
        // A search starts exactly one activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        exec("WazeUtils", "terminateSDK", "[]");
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.class.getName(), back.getComponent().getClassName());
        // terminateSDK brings the app back by reordering its existing activity to the front.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }
}
