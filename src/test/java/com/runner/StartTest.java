package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.Test;

public class StartTest extends AppHarness {

    @Test
    public void startReadsConfigLoadsThePageAndRegistersTheBridge() {
        assertEquals("false", app.properties.getProperty("ServicoGPS"));
        assertTrue(app.properties.containsKey("FecharAppAoObterGPS"));
        assertEquals("file:///android_asset/www/index.html", launchUrls.get(0));
        assertSame(app.bridge, shadowOf(app.appView).getJavascriptInterface("Bridge"));
    }

    /** A service of the test's own, kept between calls as the app's services are. */
    public static class Counter {
        int calls;

        public String execute(String action, JSONArray args) throws Exception {
            calls += args.getInt(0);
            return action.equals("none") ? null : action + calls;
        }
    }

    @Test
    public void bridgeRunsTheNamedServiceAndKeepsItsInstance() {
        assertEquals("add2", exec("StartTest$Counter", "add", "[2]"));
        assertEquals("add5", exec("StartTest$Counter", "add", "[3]"));
        assertEquals(null, exec("StartTest$Counter", "none", "[0]"));
        assertEquals(null, exec("NoSuchService", "x", "[]"));
    }
}
