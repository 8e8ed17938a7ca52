/*
 * Checks how location reaches the page and the notification tray. LocationUtils.currentLocation
 * answers with a fix, a permission refusal or a cancelled settings screen, and
 * LocationUpdatesService stores fixes. The keep-running notification follows the activity
 * lifecycle. Features are switched on through app.properties and permissions through grant(). Each
 * test drives Robolectric's location, activity and notification shadows before reading page() or
 * the posted notifications.
 */
package com.runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocationTest extends AppHarness {

    /**
     * The target form, then the success and error rule names, shared by the three currentLocation
     * tests.
     */
    private static final String CURRENT = "[\"form\",\"ok\",\"erro\"]";

    private ShadowLocationManager locations() {
        return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * The fix is stamped with the current elapsed-realtime clock, so it has no age when the app
     * reads it.
     */
    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-23.55);
        location.setLongitude(-46.63);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void currentLocationSendsTheFix() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        exec("LocationUtils", "currentLocation", CURRENT);
        // The success rule receives latitude and longitude as two numbers.
        assertTrue(page().get(0).contains("\"winTarget\":\"form\",\"funName\":\"ok\",\"funArgs\":[-23.55,-46.63]"));
    }

    @Test
    public void withoutPermissionItAsksAndARefusalSendsTheError() {
        exec("LocationUtils", "currentLocation", CURRENT);
        // With nothing granted, the app asks for permission instead of answering, and the refusal
        // delivered next is what sends the error.
        assertEquals(Consts.PERMISSIONS_REQUEST_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(99, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, new int[] { PackageManager.PERMISSION_DENIED });
        idle();
        assertTrue(page().get(0).contains("\"funName\":\"erro\",\"funArgs\":[\"Erro ao obter o GPS.\"]"));
    }

    @Test
    public void withLocationOffItOpensTheSettingsAndACancelSendsTheError() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With both providers off, the app opens the location settings for a result instead of
        // reading a fix.
        locations().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        exec("LocationUtils", "currentLocation", CURRENT);
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(app.REQUEST_CHECK_SETTINGS, settings.requestCode);
        // Cancelling that screen reaches the error rule with the string "-303".
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(page().get(0).contains("\"funName\":\"erro\",\"funArgs\":[\"-303\"]"));
    }

    @Test
    public void gpsServiceSendsUpdatesToTheReceiver() throws Exception {
        app.properties.setProperty("ServicoGPS", "true");
        LocationUpdatesService service = Robolectric.setupService(LocationUpdatesService.class);
        LocationUpdatesService bound = ((LocationUpdatesService.LocalBinder) service.onBind(new Intent())).getService();
        bound.requestLocationUpdates();
        // The first request, made while still without permission, asks for it under the service's
        // own request code.
        assertEquals(Consts.PERMISSIONS_REQUEST_LOCATION_FOR_SERVICE, shadowOf(activity).getLastRequestedPermission().requestCode);

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bound.requestLocationUpdates();
        locations().simulateLocation(fix());
        // The next fix past the service's update interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Location next = fix();
        next.setLatitude(-22.9);
        locations().simulateLocation(next);
        idle();
        // Each fix is kept in the locationUpdates preferences as "lat,lng" and read back joined by
        // "@@@". Sorting removes any dependence on the order they come back in.
        String[] stored = exec("Utils", "getallpreferences", "[\"locationUpdates\"]").split("@@@");
        Arrays.sort(stored);
        assertArrayEquals(new String[] { "-22.9,-46.63", "-23.55,-46.63" }, stored);
    }

    @Test
    public void keepRunningNotificationIsPostedOnStopAndCancelled() throws Exception {
        app.properties.setProperty("ManterEmExecucao", "true");
        // POST_NOTIFICATIONS is granted so the notification can be posted on API levels that
        // require that permission.
        grant(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // With ManterEmExecucao on, stopping the activity posts the running notification and
        // resuming it cancels it.
        controller.pause().stop();
        Notification running = notifications.getNotification(Utils.NOTIFICATION_ID);
        assertEquals("Em execução", running.extras.getString(Notification.EXTRA_TITLE));
        controller.restart().start().resume();
        assertNull(notifications.getNotification(Utils.NOTIFICATION_ID));

        controller.pause().stop();
        running = notifications.getNotification(Utils.NOTIFICATION_ID);
        assertEquals("Sair da aplicação", running.actions[0].title.toString());
        // Sending the exit action cancels the notification.
        running.actions[0].actionIntent.send();
        idle();
        assertNull(notifications.getNotification(Utils.NOTIFICATION_ID));

        // A notification posted directly is also cancelled when the CloseNotification service sees
        // its task removed.
        Utils.createNotificationforBackground();
        Robolectric.buildService(CloseNotification.class).create().get().onTaskRemoved(null);
        assertNull(notifications.getNotification(Utils.NOTIFICATION_ID));
    }
}
