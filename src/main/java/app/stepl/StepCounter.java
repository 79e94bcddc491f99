/*
 * Detects walking steps from the accelerometer, confirmed by swings in the magnetometer's z-axis,
 * and reports counts to the React Native module. Sensor callbacks enter through processData.
 * Magnetic samples go to magneticDetector, which records timestamps of alternating field extremes.
 * Accelerometer samples go to accelDetector and checkData, which accept a step only when such an
 * extreme falls within the recent accelerometer windows. Each accepted step is emitted at once,
 * and run, on the scheduled executor, counts and emits a second, virtual step 600 ms later; start
 * must come before stop, and the two alternate.
 */
package app.stepl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Enum singleton, so the worker and the module share one counter state; processData, run and
 * getStepCount synchronize on it because run executes on the executor thread.
 */
enum StepCounter implements Runnable {
  INSTANCE;

  /**
   * Each detector computes only once its buffer exceeds this size, so every window averages six
   * samples.
   */
  private static final int MAX_BUFFER_SIZE = 5;
  /**
   * A window's mean deviation from g, in m/s², must lie in [MIN_GRAVITY, MAX_GRAVITY) for the
   * window to count as movement.
   */
  private static final double MIN_GRAVITY = 2.0;
  private static final double MAX_GRAVITY = 1200.0;
  /**
   * Number of recent accelerometer windows that checkData examines together.
   */
  private static final int ACCEL_FIRE_DATA_COUNT = 4;
  private final List<float[]> accelDataBuffer = new ArrayList<>();
  /**
   * Sliding list, oldest first, of (window timestamp in nanoseconds, movement flag).
   */
  private final List<Pair<Long, Boolean>> accelFireData = new ArrayList<>();
  /**
   * Index 0 holds the latest magnetic minimum and index 1 the latest maximum.
   */
  private final float[] lastExtremes = new float[2];
  private final List<Float> magneticDataBuffer = new ArrayList<>();
  /**
   * Timestamps of recorded magnetic extremes, appended in ascending order; that order is what lets
   * checkData use binary search.
   */
  private List<Long> magneticFireData = new ArrayList<>();
  /**
   * Timestamp of the last accepted step, null until the first one.
   */
  private Long lastStepTime;
  private int stepCount;
  private int lastDirection;
  /**
   * Type (0 minimum, 1 maximum) of the last recorded extreme, which keeps recorded extremes
   * alternating.
   */
  private Integer lastType;
  private float lastValue;
  private ScheduledExecutorService executor;
  private SensorEventListener listener;
  private SensorManager sensorManager;

  public synchronized int getStepCount() {
    return stepCount;
  }

  public synchronized void processData(SensorEvent sensorEvent) {
    switch (sensorEvent.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        if (accelDetector(sensorEvent.values, sensorEvent.timestamp)) {
          StepCounterModule.getInstance().emitOnStepCount(false, getStepCount());
          // Schedules the virtual follow-up step; shutdownNow in stop drops it if it has not run
          // yet.
          executor.schedule(this, 600, TimeUnit.MILLISECONDS);
        }
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        magneticDetector(sensorEvent.values, sensorEvent.timestamp);
        break;
    }
  }

  @Override
  public synchronized void run() {
    stepCount++;
    StepCounterModule.getInstance().emitOnStepCount(true, getStepCount());
  }

  public boolean start(Context context, SensorEventListener listener, int initialStepCount) {
    // A second start without a stop in between fails here.
    if (this.listener != null) throw new IllegalStateException();

    executor = Executors.newSingleThreadScheduledExecutor();
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    boolean started = true;
    for (int sensorType : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
      Sensor sensor = sensorManager.getDefaultSensor(sensorType);
      if (sensor == null) {
        started = false;
        // The loop ends at the first missing sensor, so the magnetometer is not registered when
        // the accelerometer is absent; the listener is still stored, so stop must still be called.
        break;
      }
      sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    this.listener = listener;
    stepCount = initialStepCount;
    return started;
  }

  public void stop() {
    if (listener == null) throw new IllegalStateException();

    executor.shutdownNow();
    sensorManager.unregisterListener(listener);

    sensorManager = null;
    listener = null;
  }

  private boolean accelDetector(float[] xyz, long timestamp) {
    // Keeps a copy of only x, y and z, since the listener does not own the event.
    accelDataBuffer.add(Arrays.copyOf(xyz, 3));

    if (accelDataBuffer.size() <= MAX_BUFFER_SIZE) {
      return false;
    }

    // The mean of |magnitude - g|. For example, a magnitude of 12.0 gives about 2.19, which
    // reaches MIN_GRAVITY.
    double meanDeviation = 0;
    for (float[] axes : accelDataBuffer) {
      double deviation = Math.abs(
          Math.sqrt(
              Math.pow(axes[0], 2.0) +
                  Math.pow(axes[1], 2.0) +
                  Math.pow(axes[2], 2.0)
          ) - SensorManager.GRAVITY_EARTH
      );

      meanDeviation += deviation;
    }

    meanDeviation /= accelDataBuffer.size();
    // The window is flagged as movement only when its mean deviation lies between the two limits.
    accelFireData.add(Pair.create(timestamp, (meanDeviation >= MIN_GRAVITY) && (meanDeviation < MAX_GRAVITY)));

    boolean result = false;
    // Once four windows are held, checks them and drops the oldest, so each later window triggers
    // a check over the latest four.
    if (accelFireData.size() >= ACCEL_FIRE_DATA_COUNT) {
      result = checkData(timestamp);
      accelFireData.remove(0);
    }

    accelDataBuffer.clear();
    return result;
  }

  private boolean checkData(long timestamp) {
    boolean result = false;

    boolean existsSuccessfulDataBefore = false;
    // Suppresses a new step while any held window is less than 0.6 s after the last step; the
    // accepted step's own window, with a difference of zero, keeps this true until it leaves the
    // list.
    if (lastStepTime != null) {
      for (Iterator<Pair<Long, Boolean>> iterator = accelFireData.iterator();
           iterator.hasNext() && !existsSuccessfulDataBefore;
      ) {
        Pair<Long, Boolean> data = iterator.next();
        existsSuccessfulDataBefore = (data.first - lastStepTime) < 600000000; // 0.6 sec in nanoseconds
      }
    }

    // Require a magnetic extreme between the first and last accelerometer samples
    if (!existsSuccessfulDataBefore) {
      // A search returns the index on a hit or -(insertion point) - 1 on a miss; for example,
      // extremes [50, 100, 250] and windows from 200 to 300 give -3 and -4, which differ, so the
      // check continues.
      int firstAccelDataIndex = Collections.binarySearch(magneticFireData, accelFireData.get(0).first);
      int lastAccelDataIndex = Collections.binarySearch(magneticFireData, accelFireData.get(accelFireData.size() - 1).first - 1);
      if ((firstAccelDataIndex > 0) || (lastAccelDataIndex > 0) || (firstAccelDataIndex != lastAccelDataIndex)) {
        int fromIndex = firstAccelDataIndex >= 0 ? firstAccelDataIndex : (-firstAccelDataIndex - 1);
        // In that example fromIndex is 2, and the list is trimmed to [100, 250]: one extreme
        // before the windows and all later ones, so the list does not grow without bound.
        if ((fromIndex < magneticFireData.size()) && (fromIndex > 0)) {
          magneticFireData = new ArrayList<>(magneticFireData.subList(fromIndex - 1, magneticFireData.size()));
        }
        // A step is accepted if any held window showed movement.
        for (Pair<Long, Boolean> data : accelFireData) {
          if (data.second) {
            lastStepTime = timestamp;
            // Replaces the newest window with a non-movement entry so that it cannot confirm
            // another step.
            accelFireData.remove(accelFireData.size() - 1); // last
            accelFireData.add(Pair.create(timestamp, false));
            stepCount++;
            result = true;
            // Leaving the loop right after changing the list keeps the for-each iterator from
            // throwing ConcurrentModificationException.
            break;
          }
        }
      }
    }

    return result;
  }

  private void magneticDetector(float[] xyz, long timestamp) {
    magneticDataBuffer.add(xyz[2]);
    if (magneticDataBuffer.size() > MAX_BUFFER_SIZE) {
      float mean = 0;
      for (float value : magneticDataBuffer) {
        mean += value;
      }
      mean /= magneticDataBuffer.size();

      int direction = Float.compare(mean, lastValue);
      // A sign reversal makes lastValue a turning point: a minimum (type 0) when the mean now
      // rises, a maximum (type 1) when it falls.
      if (direction == -lastDirection) {
        int extType = (direction > 0 ? 0 : 1);
        lastExtremes[extType] = lastValue;
        float diff = Math.abs(lastExtremes[extType] - lastExtremes[1 - extType]);
        // Example: a maximum of 40 followed by a minimum of 30 differs by 10, which is above 8, so
        // the minimum's timestamp is recorded if the last recorded extreme was a maximum.
        if (diff > 8) {
          if ((lastType == null) || (lastType != extType)) {
            lastType = extType;
            magneticFireData.add(timestamp);
          }
        }
      }

      lastDirection = direction;
      lastValue = mean;
      magneticDataBuffer.clear();
    }
  }
}
