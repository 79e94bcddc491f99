package app.stepl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.facebook.react.bridge.Promise;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The README's start, not a test: under Robolectric it launches the app from its manifest, gives the
 * device its two sensors and plays the JavaScript side. Arguments: a sensor recording (one event a
 * line: type timestamp-ns x y z) and the initial step count (default 0).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private int printedJsCalls;

  public static void main(String[] args) {
    System.setProperty("stepl.recording", args[0]);
    System.setProperty("stepl.initialStepCount", args.length > 1 ? args[1] : "0");
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    StepCounterModule module = launch();
    addSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
    System.out.println("module " + module.getName() + ", constants " + module.getConstants());
    print("isStarted", call(module::isStarted));
    int initialStepCount = Integer.parseInt(System.getProperty("stepl.initialStepCount"));
    print("start(" + initialStepCount + ")", call(promise -> module.start(initialStepCount, promise)));

    List<String> recording = Files.readAllLines(Paths.get(System.getProperty("stepl.recording")));
    long firstTimestamp = Long.parseLong(recording.get(0).split(" ")[1]);
    long startNanos = System.nanoTime();
    for (String line : recording) {
      String[] fields = line.split(" ");
      long timestamp = Long.parseLong(fields[1]);
      // Replayed at the recorded pace, so that the virtual steps (600 ms later) come in between.
      TimeUnit.NANOSECONDS.sleep(timestamp - firstTimestamp - (System.nanoTime() - startNanos));
      send(Integer.parseInt(fields[0]), timestamp,
          Float.parseFloat(fields[2]), Float.parseFloat(fields[3]), Float.parseFloat(fields[4]));
      print(null, null);
    }
    Thread.sleep(700);
    print("stop", call(module::stop));
    print("isStarted", call(module::isStarted));
  }

  /** Prints the calls that reached JavaScript since the last print, then the method's result, if any. */
  private void print(String method, Object result) {
    List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("ReactNativeJS");
    for (; printedJsCalls < calls.size(); printedJsCalls++) {
      System.out.println("JS: " + calls.get(printedJsCalls).msg);
    }
    if (method != null) System.out.println(method + " -> " + result);
  }

  /** Launches MainActivity from the manifest; the module is the one the host registered as "StepCounter". */
  static StepCounterModule launch() {
    return (StepCounterModule) Robolectric.buildActivity(MainActivity.class).setup().get().getNativeModule("StepCounter");
  }

  static SensorManager sensorManager() {
    return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
  }

  static void addSensors(int... types) {
    for (int type : types) shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(type));
  }

  static void send(int type, long timestamp, float... values) {
    shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sensorManager().getDefaultSensor(type)).setValues(values).setTimestamp(timestamp).build());
  }

  /** Calls a module method as JavaScript does and runs the app until the promise settles: its value, or the rejection. */
  static Object call(Consumer<Promise> call) {
    BlockingQueue<Object> settled = new LinkedBlockingQueue<>();
    call.accept(new Promise() {
      @Override
      public void resolve(Object value) {
        settled.add(value);
      }

      @Override
      public void reject(Throwable throwable) {
        settled.add(throwable);
      }
    });
    return await(settled::poll);
  }

  /** Runs the app (its main looper, while WorkManager's threads go on) until the value is there, for 10 s at most. */
  static <T> T await(Supplier<T> value) {
    T result;
    long deadline = System.currentTimeMillis() + 10_000;
    while ((result = value.get()) == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle();
      LockSupport.parkNanos(10_000_000);
    }
    return result;
  }
}
