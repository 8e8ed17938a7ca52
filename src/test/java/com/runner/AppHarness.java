package com.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts activity app as the launcher does and plays the page's side: Bridge calls in, and every
 * URL the app loads into the page recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RecordingWebView.class)
public abstract class AppHarness {

    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            super.loadUrl(url);
            urls.add(url);
        }
    }

    protected ActivityController<app> controller;
    protected app activity;
    /** What the app loaded into the page while starting. */
    protected List<String> launchUrls;

    @Before
    public void launch() {
        RecordingWebView.urls.clear();
        controller = Robolectric.buildActivity(app.class).setup();
        activity = controller.get();
        idle();
        launchUrls = page();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String exec(String service, String action, String args) {
        String result = app.bridge.exec(service, action, args);
        idle();
        return result;
    }

    /** The URLs loaded into the page since the last call, and forgets them. */
    protected static List<String> page() {
        List<String> urls = new ArrayList<>(RecordingWebView.urls);
        RecordingWebView.urls.clear();
        return urls;
    }

    /** The instance the Bridge keeps for a service. */
    protected static Object service(String name) throws Exception {
        Field services = Bridge.class.getDeclaredField("services");
        services.setAccessible(true);
        return ((Map<?, ?>) services.get(app.bridge)).get(name);
    }

    protected static void grant(String... permissions) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(permissions);
    }
}
