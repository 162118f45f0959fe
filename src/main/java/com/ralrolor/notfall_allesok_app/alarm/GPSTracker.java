/*
 * Reads the phone's last known position from the system location service and never asks for a new
 * fix. The constructor gets the LocationManager once. canGetLocation only checks whether either
 * provider is switched on. getLatitude and getLongitude each look the position up again, so two
 * calls in a row can read different fixes. showSettingsAlert offers to open the location settings
 * when both providers are off.
 */
package com.ralrolor.notfall_allesok_app.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * The phone's position from Android's LocationManager, by GPS or else by the network.
 */
public class GPSTracker {

    private final Context context;
    private final LocationManager locationManager;

    public GPSTracker(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean canGetLocation() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Returns 0 when no fix is known or location permission is refused, rather than failing.
     */
    public double getLatitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        Location location = getLocation();
        return location == null ? 0 : location.getLongitude();
    }

    // the last position that GPS, or else the network, gave; null when there is none
    private Location getLocation() {
        // Without location permission, getLastKnownLocation throws SecurityException. Catching it
        // turns that case into the same null as having no fix.
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            return location != null ? location
                    : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    // asks to switch the location on in the settings
    public void showSettingsAlert() {
        new AlertDialog.Builder(context)
                .setTitle("GPS")
                .setMessage("Die Ortung ist ausgeschaltet. Soll sie in den Einstellungen eingeschaltet werden?")
                .setPositiveButton("Einstellungen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the system screen for location sources from the context given to
                        // the constructor, and the same context shows the dialog.
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog: location stays off and nothing is
                        // reported to the caller.
                        dialog.cancel();
                    }
                })
                .show();
    }
}
