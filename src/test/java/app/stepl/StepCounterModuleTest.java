/*
 * Drives StepCounterModule as JavaScript would, through Start.call's promises, on an app that
 * AppTest freshly launches for each test. The tests cover the module's name and constants, the
 * isStarted, start and stop cycle, and the foreground worker's intent and sensor registrations.
 * They also cover steps reaching the ReactNativeJS log and rejections for a null count or
 * overlapping calls. Sensors are added before start, because start reports whether both are there.
 */
package app.stepl;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static app.stepl.Start.addSensors;
import static app.stepl.Start.call;
import static app.stepl.Start.sensorManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.hardware.SensorEventListener;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StepCounterModuleTest extends AppTest {
  @Test
  public void launchCreatesTheModuleUnderItsName() {
    assertNotNull(module);
    // The static getInstance must return the very module the activity registered.
    assertSame(module, StepCounterModule.getInstance());
  }

  @Test
  public void moduleDescribesItsEventToJavaScript() {
    assertEquals("StepCounter", module.getName());
    // Each short event name maps to the module name, an underscore and the short name.
    assertEquals(Map.of("events", Map.of("onStepCount", "StepCounter_onStepCount")), module.getConstants());
  }

  @Test
  public void isStartedFollowsStartAndStop() {
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    assertEquals(false, call(module::isStarted));
    // Resolves true only because both sensors were added first; without the magnetic one it
    // resolves false.
    assertEquals(true, call(promise -> module.start(0, promise)));
    assertEquals(true, call(module::isStarted));
    call(module::stop);
    assertEquals(false, call(module::isStarted));
  }

  @Test
  public void startRunsTheWorkerInTheForegroundOnBothSensorsFromTheInitialCount() {
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    assertEquals(true, call(promise -> module.start(5, promise)));
    // The initial count is in the StepCounter singleton as soon as start resolves.
    assertEquals(5, StepCounter.INSTANCE.getStepCount());

    // The service start comes from WorkManager's threads, so await polls getNextStartedService
    // until it is non-null, for 10 s at most.
    Intent intent = Start.await(shadowOf(RuntimeEnvironment.getApplication())::getNextStartedService);
    assertEquals("ACTION_START_FOREGROUND", intent.getAction());
    assertEquals(42, intent.getIntExtra("KEY_NOTIFICATION_ID", 0));
    Notification notification = intent.getParcelableExtra("KEY_NOTIFICATION");
    assertEquals("Step & Play", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("app.stepl", notification.getChannelId());
    assertEquals(R.drawable.ic_launcher_foreground, notification.getSmallIcon().getResId());
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    List<SensorEventListener> listeners = shadowOf(sensorManager()).getListeners();
    // A single listener, the worker, is registered for both sensor types.
    assertTrue(listeners.get(0) instanceof StepCounterWorker);
    assertTrue(shadowOf(sensorManager()).hasListener(listeners.get(0), sensorManager().getDefaultSensor(TYPE_ACCELEROMETER)));
    assertTrue(shadowOf(sensorManager()).hasListener(listeners.get(0), sensorManager().getDefaultSensor(TYPE_MAGNETIC_FIELD)));
  }

  @Test
  public void aStepReachesJavaScriptThenAVirtualOne600msLater() throws Exception {
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    call(promise -> module.start(10, promise));
    // The field goes from -20 (window ending at 250 ms) to 0 (ending at 260 ms). With windows
    // ending at 120, 180, 240 and 300 ms, this gives one real step: 10 + 1 = 11.
    magnetic(250, -20);
    magnetic(260, 0);
    walk(120, 4);
    assertEquals(List.of(stepEvent(false, 11)), jsCalls());
    // The virtual step is due 600 ms after the real one, so 700 ms is enough for it to arrive with
    // count 12.
    Thread.sleep(700);
    assertEquals(List.of(stepEvent(false, 11), stepEvent(true, 12)), jsCalls());
  }

  @Test
  public void stopUnregistersTheSensorsAndResolvesWithTheCountAtOnceWhenNotStarted() {
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    call(promise -> module.start(7, promise));
    // No events came, so stop resolves with the initial 7.
    assertEquals(7, call(module::stop));
    assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
    // A stop when not started resolves the count at once instead of rejecting.
    assertEquals(7, call(module::stop));
  }

  @Test
  public void withoutAMagneticSensorStartResolvesFalseAndStopStillWorks() {
    addSensors(TYPE_ACCELEROMETER);
    // Start resolves false, yet the count 3 is still stored and returned by stop.
    assertEquals(false, call(promise -> module.start(3, promise)));
    assertEquals(3, call(module::stop));
    assertTrue(shadowOf(sensorManager()).getListeners().isEmpty());
  }

  @Test
  public void startOrStopWhileOneIsPendingAndStartWithoutACountAreRejected() {
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    // Start rejects a null count through the promise, so call returns the NullPointerException.
    assertTrue(call(promise -> module.start(null, promise)) instanceof NullPointerException);
    assertEquals(true, call(promise -> {
      // The nested calls run inside the outer lambda, before its looper runs, so this start is
      // still pending when they are made.
      module.start(0, promise);
      assertTrue(call(second -> module.start(0, second)) instanceof IllegalStateException);
      assertTrue(call(module::stop) instanceof IllegalStateException);
    }));
    call(module::stop);
  }
}
