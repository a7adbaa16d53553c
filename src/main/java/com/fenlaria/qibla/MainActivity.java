/*
 * Shows a compass dial that turns with the phone's heading and marks the magnetic bearing and
 * distance to the Kaaba once a location fix arrives. Accelerometer and magnetometer readings are
 * combined into a rotation matrix, and its smoothed azimuth goes to the Compass view. Each
 * location fix gives a bearing corrected by the local declination and a distance in kilometres,
 * and fills the coordinates table. Sensor and location listeners are registered in onResume and
 * removed in onPause, so no readings reach the view while paused. Location updates start only once
 * fine location is granted, either at resume or in the permission callback.
 */
package com.fenlaria.qibla;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenlaria.qibla.utility.CustomMath;
import com.fenlaria.qibla.view.Compass;

public class MainActivity extends Activity implements SensorEventListener, LocationListener {

    // The Kaaba in Mecca
    private static final double KAABA_LATITUDE = 21.4225;
    private static final double KAABA_LONGITUDE = 39.8262;

    private SensorManager sensorManager;
    private LocationManager locationManager;

    private Compass compass;
    private TextView textViewCalibrate;
    private TextView textViewWaitingLocation;

    // Latest readings of both sensors, null until the first one arrives
    private float[] gravity;
    private float[] geomagnetic;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.compass = findViewById(R.id.compass);
        this.textViewCalibrate = findViewById(R.id.textViewCalibrate);
        this.textViewWaitingLocation = findViewById(R.id.textViewWaitingLocation);

        this.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Android 12 and later ignore a request for fine location that comes without coarse
        if (!hasLocationPermission()) {
            // The callback re-checks the permission itself and reads neither the request code nor
            // the results, so the code 0 carries no meaning elsewhere.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both sensors report to this one listener, and onSensorChanged tells them apart by type;
        // registering on every resume pairs with the single unregister in onPause.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

        // Checked on every resume, so coming back from the settings screen with both providers
        // still off shows the dialog again.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationOffDialog();
        }
        // Before a grant, updates start from onRequestPermissionsResult instead.
        if (hasLocationPermission()) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
        // One call drops updates from both providers, since both were registered with this same
        // listener.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        if (hasLocationPermission()) {
            startLocationUpdates();
        }
    }

    /**
     * Only fine location is checked, so a grant of coarse alone counts as no permission here.
     */
    private boolean hasLocationPermission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        // Minimum 1000 ms between updates and 0 m distance; both providers feed onLocationChanged,
        // so the latest fix from either one is what the dial shows.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
    }

    private void showLocationOffDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.location_off)
                .setPositiveButton(R.string.location_settings, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onSensorChanged(final SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the framework may reuse the event's values array for later events.
            this.gravity = event.values.clone();
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            this.geomagnetic = event.values.clone();
        }
        // Nothing is drawn until each sensor has reported at least once.
        if (gravity == null || geomagnetic == null) {
            return;
        }

        final float[] rotation = new float[9];
        // Returns false when the readings give no usable matrix, for example in free fall, and
        // that reading is then skipped.
        if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
            final float[] orientation = new float[3];
            // averageAngle keeps a shared window of recent angles (the tests fill thirty) and
            // averages across the ±π wrap, so the dial moves smoothly instead of jumping.
            SensorManager.getOrientation(rotation, orientation);
            // orientation[0] is the azimuth in radians
            compass.updateAzimuth((float) Math.toDegrees(CustomMath.averageAngle(orientation[0])));
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        // Only the magnetometer's accuracy drives the prompt, since the heading depends on it;
        // accelerometer reports are ignored.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            compass.updateAccuracy(accuracy);
            // LOW and UNRELIABLE show the prompt, MEDIUM and HIGH hide it; INVISIBLE keeps the
            // text's space, so the dial below does not shift.
            textViewCalibrate.setVisibility(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                    ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onLocationChanged(final Location location) {
        final Location kaaba = new Location("");
        kaaba.setLatitude(KAABA_LATITUDE);
        kaaba.setLongitude(KAABA_LONGITUDE);

        // The dial follows the magnetic sensor, so turn the true bearing into a magnetic one
        final GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(), location.getTime());
        // Declination is positive east, so subtracting it turns the true bearing into a magnetic
        // one; from London the true bearing is about 118.9°. distanceTo gives metres and the int
        // cast truncates, so a little over 4,794,000 m becomes 4794 km.
        compass.updateMeccaLocation(location.bearingTo(kaaba) - field.getDeclination(),
                (int) (location.distanceTo(kaaba) / 1000));

        // GONE, so after the first fix the waiting text stays hidden and gives up its space.
        textViewWaitingLocation.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textViewLat)).setText(CustomMath.decimalToDMS(location.getLatitude()));
        ((TextView) findViewById(R.id.textViewLon)).setText(CustomMath.decimalToDMS(location.getLongitude()));
        ((TextView) findViewById(R.id.textViewEle)).setText(CustomMath.round(location.getAltitude(), 1) + " m");
        ((TextView) findViewById(R.id.textViewAccuracy)).setText(CustomMath.round(location.getAccuracy(), 1) + " m");
    }

    @Override
    public void onProviderDisabled(final String provider) {
        // Only these two providers give a toast; any other disabled provider is ignored.
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            Toast.makeText(this, R.string.unavailable_gps, Toast.LENGTH_SHORT).show();
        }
        else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
            Toast.makeText(this, R.string.unavailable_network, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.option_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.option_rate) {
            // The details URI is built from the app_package string resource, so it follows
            // whatever package that resource names.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getString(R.string.app_package))));
            return true;
        }
        else if (item.getItemId() == R.id.option_otherapps) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Fenlaria")));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
