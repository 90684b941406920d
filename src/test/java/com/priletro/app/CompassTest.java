/*
 * Drives the page compass through the bridge, with sensors provided by ShadowSensorManager. It
 * checks which sensor mode is chosen, the heading events sent to the page as scripts, the error
 * events, stopping on pause and the calibration progress states. Tests register sensors before
 * openCompass so the app finds them when the compass starts, and they turn the phone by feeding
 * rotation vector values.
 */
package com.priletro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

public final class CompassTest extends AppTest {
  private final ShadowSensorManager sensors = shadowOf(
      RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));

  private Sensor sensor(int type) {
    final Sensor sensor = ShadowSensor.newInstance(type);
    sensors.addSensor(sensor);
    return sensor;
  }

  /** The app on the compass page with the page's compass started; a later call starts it anew. */
  private void openCompass() {
    // The first call goes through consent. Later calls relaunch without a dialog because consent
    // is stored, so the app chooses its sensors again.
    if (app == null) startAndAgree(true); else launch(null);
    load("https://portal.example/fengshui.html");
    bridge().startCompass();
    idle();
  }

  private void send(Sensor sensor, int accuracy, float... values) {
    // Moves the clock 100 ms before each event, so nine events cover the 900 ms that the
    // calibration stability checks count.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensor).setValues(values).setAccuracy(accuracy).setTimestamp(1).build());
  }

  /** A rotation vector for a phone lying flat and turned by the given angle around its z axis. */
  private void turn(Sensor rotation, double degrees, float headingAccuracyRadians) {
    // A unit quaternion for a turn about z has the sine and cosine of half the angle as its z and
    // w parts. The fifth value is the heading accuracy estimate in radians.
    final double half = Math.toRadians(degrees) / 2;
    send(rotation, 3, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half), headingAccuracyRadians);
  }

  @Test public void rotationVectorGivesSmoothedHeadingEvents() {
    final Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
    sensor(Sensor.TYPE_MAGNETIC_FIELD);
    openCompass();
    assertTrue(bridge().isCompassAvailable());
    turn(rotation, 10, 0.05f);
    final String first = script();
    assertTrue(first, first.startsWith("window.dispatchEvent(new CustomEvent('jingucompass',"));
    // A 10 degree turn of the device reads as heading 350, because the heading runs opposite to
    // the device's rotation about z.
    assertTrue(first, first.contains("\"heading\":350,") && first.contains("\"sensorMode\":\"rotation_vector\""));
    // Turning across north takes the short way: 350 towards 10 passes 0, not 180.
    turn(rotation, -10, 0.05f);
    // The raw heading is now 10. Smoothing moves 6 of the 20 degrees from 350 through 0 and lands
    // on 356, whereas plain averaging of the numbers would head toward 180.
    assertTrue(script().contains("\"heading\":356,"));
    bridge().stopCompass();
    idle();
    assertFalse(sensors.hasListener(app));
  }

  @Test public void fallsBackToGeomagneticRotationThenAccelerometerWithMagnetometer() {
    sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
    sensor(Sensor.TYPE_MAGNETIC_FIELD);
    openCompass();
    assertEquals("geomagnetic_rotation_vector", app.sensorMode);

    // With the geomagnetic sensor removed before the relaunch, only the accelerometer and
    // magnetometer are left, which is the last fallback.
    sensors.removeSensor(app.geomagneticSensor);
    final Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
    openCompass();
    // Gravity along z means the phone lies flat. A field of 0, 30, -40 points along y and has a
    // strength of sqrt(30² + 40²) = 50, hence heading 0 and field strength 50.
    send(accelerometer, 3, 0f, 0f, 9.81f);
    send(app.magnetometer, 3, 0f, 30f, -40f);
    final String event = script();
    assertTrue(event, event.contains("\"heading\":0,") && event.contains("\"fieldStrength\":50,")
        && event.contains("\"sensorMode\":\"accelerometer_magnetometer\""));
  }

  @Test public void missingOrFailingSensorsAndOtherPagesGetNoCompass() {
    sensor(Sensor.TYPE_ROTATION_VECTOR);
    openCompass();
    assertFalse(bridge().isCompassAvailable());
    // A rotation vector without a magnetometer is not enough, so the page gets the missing-sensor
    // error event.
    assertTrue(script().contains("'jingucompasserror',{detail:{message:\"此手机缺少指南针传感器，暂时无法测向。\"}}"));

    sensor(Sensor.TYPE_MAGNETIC_FIELD);
    // Forcing listeners to fail makes registration fail. The page receives the start-failure
    // message and sensorsRegistered stays false.
    sensors.setForceListenersToFail(true);
    openCompass();
    assertTrue(script().contains("方向传感器启动失败，请重新进入罗盘。"));
    assertFalse(app.sensorsRegistered);

    sensors.setForceListenersToFail(false);
    // On a page other than the compass page, startCompass registers no listener.
    load("https://portal.example/");
    bridge().startCompass();
    idle();
    assertFalse(sensors.hasListener(app));
  }

  @Test public void compassStopsOnPauseAndRestartsOnResume() {
    sensor(Sensor.TYPE_ROTATION_VECTOR);
    sensor(Sensor.TYPE_MAGNETIC_FIELD);
    openCompass();
    assertTrue(sensors.hasListener(app));
    controller.pause();
    assertFalse(sensors.hasListener(app));
    controller.resume();
    assertTrue(sensors.hasListener(app));
  }

  @Test public void calibrationPassesEachGateToSuccess() {
    final Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
    final Sensor magnetometer = sensor(Sensor.TYPE_MAGNETIC_FIELD);
    openCompass();
    bridge().startCompassCalibration();
    idle();
    assertTrue(script().contains("\"state\":\"calibrating\",\"progress\":24,"));
    // A strong field of 150 pulls progress from 24 down to 18. A field of 50 with medium accuracy
    // gives 52, and high accuracy followed by a rotation reading gives 62.
    send(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 150f, 0f);
    assertTrue(script().contains("\"progress\":18,"));
    send(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM, 0f, 30f, -40f);
    assertTrue(script().contains("\"progress\":52,"));
    send(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, 0f, 30f, -40f);
    turn(rotation, 0, 0.5f);
    assertTrue(script().contains("\"progress\":62,"));
    // Tilted 30 degrees around x.
    send(rotation, 3, (float) Math.sin(Math.PI / 12), 0f, 0f, (float) Math.cos(Math.PI / 12), 0.1f);
    assertTrue(script().contains("\"progress\":74,"));
    turn(rotation, 20, 0.1f);
    assertTrue(script().contains("\"progress\":80,"));
    // Stable within 2.5 degrees for 900 ms, then for 1800 ms.
    for (int i = 0; i < 9; i++) turn(rotation, 22, 0.1f);
    assertTrue(script().contains("\"progress\":90,"));
    for (int i = 0; i < 9; i++) turn(rotation, 22, 0.1f);
    assertTrue(script().contains("\"state\":\"success\",\"progress\":100,"));
    assertFalse(app.calibrating);
  }

  @Test public void cancelledCalibrationSendsNoMoreEvents() {
    final Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
    sensor(Sensor.TYPE_MAGNETIC_FIELD);
    openCompass();
    bridge().startCompassCalibration();
    bridge().cancelCompassCalibration();
    idle();
    // Clears the events queued before the cancel, so the next script is the first one after it.
    script();
    assertFalse(app.calibrating);
    // Cancel sets lastProgress back to -1 and lastStableHeading to NaN, so a new calibration
    // starts fresh. A turn afterwards still produces a plain heading event.
    assertEquals(-1, app.lastProgress);
    turn(rotation, 0, 0.1f);
    assertTrue(script().contains("'jingucompass'"));
    assertTrue(Float.isNaN(app.lastStableHeading));
  }
}
