package app.stepl;

import android.hardware.Sensor;

import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each test launches the app from its manifest, as a new process of it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  StepCounterModule module;

  @Before
  public void launch() throws ReflectiveOperationException {
    // WorkManager and StepCounter are process-wide singletons that outlive a test in Robolectric's
    // sandbox: a new process has neither.
    Field workManager = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
    workManager.setAccessible(true);
    workManager.set(null, null);
    for (Field field : StepCounter.class.getDeclaredFields()) {
      if (field.isEnumConstant() || Modifier.isStatic(field.getModifiers())) continue;
      field.setAccessible(true);
      Object value = field.get(StepCounter.INSTANCE);
      if (value instanceof ExecutorService) ((ExecutorService) value).shutdownNow();
      if (value instanceof List) ((List<?>) value).clear();
      else if (value instanceof float[]) Arrays.fill((float[]) value, 0);
      else if (field.getType() == int.class) field.setInt(StepCounter.INSTANCE, 0);
      else if (field.getType() == float.class) field.setFloat(StepCounter.INSTANCE, 0);
      else field.set(StepCounter.INSTANCE, null);
    }
    module = Start.launch();
  }

  /** Accelerometer windows of the detector (six samples, 10 ms apart), moving, the first ending at endMs, one each 60 ms. */
  static void walk(long endMs, int windows) {
    for (long end = endMs; end < endMs + 60 * windows; end += 60) {
      for (long ms = end - 50; ms <= end; ms += 10) {
        Start.send(Sensor.TYPE_ACCELEROMETER, ms * 1_000_000, 0, 0, 13);
      }
    }
  }

  /** One magnetic field window of the detector: six samples of the given z, the last at endMs. */
  static void magnetic(long endMs, float z) {
    for (long ms = endMs - 5; ms <= endMs; ms++) {
      Start.send(Sensor.TYPE_MAGNETIC_FIELD, ms * 1_000_000, 0, 0, z);
    }
  }

  static List<String> jsCalls() {
    return ShadowLog.getLogsForTag("ReactNativeJS").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  static String stepEvent(boolean isVirtual, int stepCount) {
    return "RCTNativeAppEventEmitter.emit[StepCounter_onStepCount, {isVirtual=" + isVirtual + ", stepCount="
        + stepCount + ", eventName=StepCounter_onStepCount}]";
  }
}
