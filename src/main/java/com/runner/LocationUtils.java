package com.runner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * "currentLocation" [form, onSuccess, onError] sends latitude and longitude to onSuccess. app
 * re-runs it through the Bridge after the permission answer (99) and the location settings result.
 */
public class LocationUtils extends app {

    public String execute(String action, JSONArray args) throws JSONException {
        if (action.equals("currentLocation")) {
            currentLocation(args);
        }
        return null;
    }

    private void currentLocation(JSONArray args) throws JSONException {
        FormReference = args.get(0).toString();
        BarcodeFuncSucess = args.get(1).toString();
        BarcodeFuncError = args.get(2).toString();

        // Set by app when this call re-runs after the permission answer.
        boolean answered = checkingPermission;
        checkingPermission = false;

        if (ContextCompat.checkSelfPermission(contexto, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (answered) {
                JSONArray msg = new JSONArray();
                msg.put("Erro ao obter o GPS.");
                aSyncReturn(getJSONTargetReturn(FormReference, BarcodeFuncError, msg));
            } else {
                Extra.put("service", "LocationUtils");
                Extra.put("action", "currentLocation");
                Extra.put("args", args.toString());
                requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                        "location", Consts.PERMISSIONS_REQUEST_LOCATION);
            }
            return;
        }

        LocationManager locationManager = (LocationManager) contexto.getSystemService(LOCATION_SERVICE);
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!locationManager.isProviderEnabled(provider)) {
            ((Activity) contexto).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CHECK_SETTINGS);
            return;
        }

        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            sendLocation(location);
        } else {
            locationManager.requestSingleUpdate(provider, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    sendLocation(location);
                }
            }, Looper.getMainLooper());
        }
    }

    private void sendLocation(Location location) {
        try {
            JSONArray coordinates = new JSONArray();
            coordinates.put(location.getLatitude());
            coordinates.put(location.getLongitude());
            aSyncReturn(getJSONTargetReturn(FormReference, BarcodeFuncSucess, coordinates));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
