/*
 * Runs MainActivity under Robolectric with shadow sensors and a shadow location manager, driving
 * the lifecycle, sensor events, location fixes and menu clicks, then checking the dial, texts,
 * dialog and toasts. Compass state is read by reflection on its private fields, so renaming those
 * fields breaks these tests. Where a test needs location updates to start at resume, permission is
 * granted before the activity is set up. The system services come from the application, so they
 * are the same shadowed instances the activity uses.
 */
package com.fenlaria.qibla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.fenlaria.qibla.view.Compass;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    private Sensor accelerometer;
    private Sensor magnetic;

    /**
     * Sensors are added before any activity is built, so the getDefaultSensor calls in onResume
     * find them.
     */
    @Before
    public void setUp() {
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(magnetic);
    }

    private void grantLocation() {
        // Grants fine location only, which is the one permission the activity checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Throws NoSuchFieldException if Compass has no field of that name.
     */
    private static Object compassField(Compass compass, String name) throws Exception {
        final Field field = Compass.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(compass);
    }

    // The heading that the dial's centre shows: the Compass stores 360 minus it
    private static float heading(Compass compass) throws Exception {
        // Example: a stored value of 270 gives a heading of 90, and a stored 360 gives 0 through
        // the % 360.
        return (360 - (Float) compassField(compass, "azimuth")) % 360;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Altitude, accuracy and time are fixed so that the table texts and the declination worked out
     * from the fix time are the same on every run.
     */
    private static Location fix(double latitude, double longitude) {
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(35);
        location.setAccuracy(12);
        location.setTime(1_780_000_000_000L);
        return location;
    }

    /**
     * Idling the main looper lets the posted listener callbacks run before the test asserts.
     */
    private void simulate(Location location) {
        shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startShowsTheDialAboveTheWaitingTextAndTheEmptyTable() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final View compass = activity.findViewById(R.id.compass);
        assertTrue(compass instanceof Compass);
        assertEquals(compass.getWidth(), compass.getHeight());
        assertTrue(compass.getWidth() > 0);

        final View calibrate = activity.findViewById(R.id.textViewCalibrate);
        final View dial = activity.findViewById(R.id.linearLayout);
        final View waiting = activity.findViewById(R.id.textViewWaitingLocation);
        final View table = activity.findViewById(R.id.tableLayoutCoordinates);
        assertEquals(View.VISIBLE, waiting.getVisibility());
        assertTrue(calibrate.getBottom() <= dial.getTop());
        assertTrue(dial.getBottom() <= waiting.getTop());
        assertTrue(waiting.getBottom() <= table.getTop());
        assertTrue(table.getBottom() <= activity.findViewById(R.id.RelativeLayout).getHeight());
        assertEquals("", text(activity, R.id.textViewLat));
        assertEquals("", text(activity, R.id.textViewAccuracy));
    }

    @Test
    public void dialTurnsWithTheHeadingWhileResumed() throws Exception {
        // setup() runs create, start and resume, so both sensor listeners are registered before
        // events are sent.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Compass compass = controller.get().findViewById(R.id.compass);
        final ShadowSensorManager sensors = shadowOf(sensorManager);
        // Gravity along z alone means the phone lies flat, screen up.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());

        // Flat, the field's horizontal part along the top edge; the average needs a full window
        for (int i = 0; i < 30; i++) {
            // The horizontal field lies along +y, the phone's top edge, so the azimuth is 0.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {0, 20, -40}).build());
        }
        assertEquals(0, heading(compass), 0.01);

        // Turned so that north lies to the left of the phone
        for (int i = 0; i < 30; i++) {
            // The horizontal field along -x; thirty readings replace the whole averaging window,
            // so the earlier zeros no longer pull the average.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {-20, 0, -40}).build());
        }
        assertEquals(90, heading(compass), 0.01);

        controller.pause();
        // The single unregister in onPause must remove the listener for both sensors.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void calibratePromptFollowsTheMagneticSensorsAccuracy() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final Compass compass = activity.findViewById(R.id.compass);
        final View calibrate = activity.findViewById(R.id.textViewCalibrate);
        // Visible before any accuracy report, as set by the layout.
        assertEquals(View.VISIBLE, calibrate.getVisibility());

        // The activity is the only listener, registered for both sensors, so the first entry is
        // the activity itself.
        final SensorEventListener listener = shadowOf(sensorManager).getListeners().get(0);
        listener.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals(View.INVISIBLE, calibrate.getVisibility());
        // The accuracy is also passed on to the Compass view.
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, compassField(compass, "accuracy"));

        // LOW is below MEDIUM, so the prompt returns.
        listener.onAccuracyChanged(magnetic, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
        assertEquals(View.VISIBLE, calibrate.getVisibility());

        // The accelerometer's accuracy is not the compass's
        listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        assertEquals(View.VISIBLE, calibrate.getVisibility());
    }

    @Test
    public void asksForLocationAndStartsUpdatesOnceGranted() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Without a grant, the request is made and no location listener is registered yet.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        grantLocation();
        // The request code and results are arbitrary here, since the activity re-checks the
        // granted permission itself.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {0});
        // Hiding the waiting text shows that the fix reached the activity, so updates did start.
        simulate(fix(51.5074, -0.1278));
        assertEquals(View.GONE, activity.findViewById(R.id.textViewWaitingLocation).getVisibility());
    }

    @Test
    public void fixGivesTheMagneticQiblaBearingAndDistanceUntilPaused() throws Exception {
        // Granted before setup, so onResume itself starts the updates.
        grantLocation();
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final Compass compass = controller.get().findViewById(R.id.compass);
        final Location london = fix(51.5074, -0.1278);
        simulate(london);

        // Built from the same latitude, longitude, altitude and time as the fix, so it yields the
        // same declination the activity subtracted.
        final float declination = new GeomagneticField(51.5074f, -0.1278f, 35, london.getTime()).getDeclination();
        // The Compass stores 360 minus the bearing
        assertEquals(118.9 - declination, 360 - (Float) compassField(compass, "meccaAzimuth"), 0.1);
        // Truncated kilometres from London, as an Integer.
        assertEquals(4794, compassField(compass, "meccaDistance"));

        // A later fix, so that the minimum time between updates does not drop it
        controller.pause();
        final Location sydney = fix(-33.8688, 151.2093);
        // Sixty seconds later clears the 1000 ms minimum, so only the removed updates can explain
        // why the distance stays from London.
        sydney.setElapsedRealtimeNanos(london.getElapsedRealtimeNanos() + 60_000_000_000L);
        simulate(sydney);
        assertEquals(4794, compassField(compass, "meccaDistance"));
    }

    @Test
    public void fixFillsTheCoordinatesTable() {
        grantLocation();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        simulate(fix(51.5074, -0.1278));
        // Worked example: 0.5074° × 60 = 30.444', giving 30', and 0.444 × 60 = 26.64''. For
        // longitude, 0.1278 × 60 = 7.668', giving 7' and 40.08'', with the sign kept even at 0°.
        assertEquals("51°30'26.64''", text(activity, R.id.textViewLat));
        assertEquals("-0°7'40.08''", text(activity, R.id.textViewLon));
        // Altitude 35 and accuracy 12 are rounded to one decimal, giving 35.0 and 12.0.
        assertEquals("35.0 m", text(activity, R.id.textViewEle));
        assertEquals("12.0 m", text(activity, R.id.textViewAccuracy));
    }

    @Test
    public void locationOffShowsADialogToSettingsOrCancel() {
        grantLocation();
        // Both providers are off before setup, so the first onResume already shows the dialog.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.location_off), shadowOf(dialog).getMessage().toString());
        // The positive button opens the system location settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Each resume runs the provider check again, so a new dialog appears.
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses; it starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void providerGoingOffShowsAToastForThatProvider() {
        grantLocation();
        // With the network provider on, at least one provider is enabled, so no dialog appears at
        // resume.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // The shadow reports the change to the registered listener once the looper idles, which
        // calls onProviderDisabled.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.unavailable_gps), ShadowToast.getTextOfLatestToast());

        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.unavailable_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensTheStore() {
        grantLocation();
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Lets the options menu be created before it is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.option_rate));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.option_rate));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.fenlaria.qibla.free", intent.getDataString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.option_otherapps));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the URI prefix is checked here, not the publisher name after it.
        assertTrue(intent.getDataString().startsWith("market://search?q=pub:"));
    }
}
