/*
 * Checks that startup reads the config properties, loads the bundled index page and registers the
 * Bridge JavaScript interface. It also checks that the Bridge runs named service actions while
 * keeping one instance per service.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void startReadsConfigLoadsThePageAndRegistersTheBridge() {
        assertEquals("false", app.properties.getProperty("ServicoGPS"));
        assertTrue(app.properties.containsKey("FecharAppAoObterGPS"));
        assertEquals("file:///android_asset/www/index.html", launchUrls.get(0));
        assertSame(app.bridge, shadowOf(app.appView).getJavascriptInterface("Bridge"));
    }

    @Test
    public void bridgeRunsTheNamedServiceAndKeepsItsInstance() throws Exception {
        assertEquals("1.0", exec("Utils", "getAppVersion", "[]"));
        // setVisitedScreen answers with the string "null", while stopWatching and an unknown
        // service give Java null.
        assertEquals("null", exec("TrackerUtils", "setVisitedScreen", "[\"Inicio\"]"));
        Object tracker = service("TrackerUtils");
        exec("TrackerUtils", "sendComponent", "[\"botao\"]");
        // The same instance serves later calls, so the screen name set above is still there.
        assertSame(tracker, service("TrackerUtils"));
        assertEquals("Inicio", ((TrackerUtils) tracker).screenName);
        assertNull(exec("GeoFireUtils", "stopWatching", "[]"));
        assertNull(exec("NoSuchService", "x", "[]"));
    }
}
