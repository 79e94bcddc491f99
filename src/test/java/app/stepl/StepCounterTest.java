/*
 * Checks StepCounter's step rule by replaying sensor windows, and its state guards, on a freshly
 * launched app. Steps are counted as log entries flagged isVirtual=false.
 */
package app.stepl;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
import static app.stepl.Start.addSensors;
import static app.stepl.Start.call;
import static app.stepl.Start.sensorManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StepCounterTest extends AppTest {
  @Test
  public void aStepNeedsAMagneticExtremeWithinItsFourWindowsAndNoneComesWithin600msOfTheLast() {
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    call(promise -> module.start(0, promise));
    // Windows ending at 60 to 240 ms with no magnetic data give no step.
    walk(60, 4);
    assertEquals(0, realSteps());
    magnetic(250, -20);
    magnetic(260, 0);
    // The -20 to 0 change at 250 to 260 ms and a window ending at 300 ms give the first step.
    walk(300, 1);
    assertEquals(1, realSteps());
    magnetic(400, -20);
    // Windows ending at 360 to 840 ms fall within 600 ms of the step near 300 ms, so the -20 at
    // 400 ms adds none.
    walk(360, 9);
    assertEquals(1, realSteps());
    magnetic(1000, 0);
    // From 900 ms the gap has passed, and with the 0 at 1000 ms a second step counts.
    walk(900, 4);
    assertEquals(2, realSteps());
  }

  @Test
  public void startTwiceOrStopWithoutStartThrows() {
    assertThrows(IllegalStateException.class, StepCounter.INSTANCE::stop);
    addSensors(TYPE_ACCELEROMETER, TYPE_MAGNETIC_FIELD);
    call(promise -> module.start(0, promise));
    // Passes the worker that is already registered, so the second start alone is what throws.
    assertThrows(IllegalStateException.class, () -> StepCounter.INSTANCE.start(
        RuntimeEnvironment.getApplication(), shadowOf(sensorManager()).getListeners().get(0), 0));
  }

  private static long realSteps() {
    return jsCalls().stream().filter(call -> call.contains("isVirtual=false")).count();
  }
}
