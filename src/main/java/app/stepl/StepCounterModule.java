/*
 * Exposes the step counter to JavaScript as the "StepCounter" module and drives it through a
 * WorkManager job. start enqueues a StepCounterWorker and stop cancels it; the worker then calls
 * resolveStart or resolveStop, which settle the single pending promise. The work request id kept
 * in shared preferences serves as the started flag, and emitOnStepCount forwards counts as
 * onStepCount events.
 */
package app.stepl;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.UUID;

import ru.syravio.reactnative.common.BaseModule;

class StepCounterModule extends BaseModule {
  /**
   * Set by each constructor so that StepCounter and the worker reach the current module.
   */
  private static StepCounterModule instance;
  private static final String KEY_REQUEST_ID =
      String.format("%s.%s", StepCounterModule.class.getName(), "request_id");
  private final WorkManager workManager;
  private final SharedPreferences preferences;
  private final int ON_STEP_COUNT;
  /**
   * The one start or stop call still waiting on the worker; any further start or stop call while
   * it is set is rejected.
   */
  private Promise startStopPromise;

  public StepCounterModule(ReactApplicationContext reactContext) {
    super(reactContext, "StepCounter");

    //noinspection AssignmentToStaticFieldFromInstanceMethod
    instance = this;

    preferences = reactContext.getSharedPreferences(reactContext.getPackageName(), Context.MODE_PRIVATE);
    workManager = WorkManager.getInstance(reactContext);
    ON_STEP_COUNT = addEventName("onStepCount");
  }

  @ReactMethod
  public void isStarted(Promise promise) {
    promise.resolve(isStarted());
  }

  @ReactMethod
  public void start(Integer initialStepCount, Promise promise) {
    try {
      if (startStopPromise != null) throw new IllegalStateException();
      // A null initialStepCount fails when it is unboxed for putInt, and the catch rejects the
      // promise.
      OneTimeWorkRequest workRequest =
          new OneTimeWorkRequest
              .Builder(StepCounterWorker.class)
              .setInputData(new Data.Builder().putInt(StepCounterWorker.KEY_INITIAL_STEP_COUNT, initialStepCount).build())
              .build();
      startStopPromise = promise;
      workManager.enqueue(workRequest);
    } catch (RuntimeException e) {
      promise.reject(e);
    }
  }

  @ReactMethod
  public void stop(Promise promise) {
    try {
      if (startStopPromise != null) throw new IllegalStateException();
      if (isStarted()) {
        //noinspection ConstantConditions
        UUID requestId = UUID.fromString(preferences.getString(KEY_REQUEST_ID, "<Step counter not started>"));
        startStopPromise = promise;
        // The worker's cancellation listener then stops the counter and calls resolveStop.
        workManager.cancelWorkById(requestId);
      } else {
        startStopPromise = promise;
        // When nothing is running, the stop resolves at once with the current count.
        resolveStop();
      }
    } catch (RuntimeException e) {
      promise.reject(e);
    }
  }

  public void emitOnStepCount(boolean isVirtual, int stepCount) {
    final WritableMap data = Arguments.createMap();
    data.putBoolean("isVirtual", isVirtual);
    data.putInt("stepCount", stepCount);
    emit(ON_STEP_COUNT, data);
  }

  /**
   * Storing the request id marks the counter as started and lets stop cancel that work later.
   */
  public void resolveStart(String requestId, boolean started) {
    preferences.edit().putString(KEY_REQUEST_ID, requestId).apply();
    startStopPromise.resolve(started);
    startStopPromise = null;
  }

  public void resolveStop() {
    preferences.edit().remove(KEY_REQUEST_ID).apply();
    // The stop promise resolves with the final step count.
    startStopPromise.resolve(StepCounter.INSTANCE.getStepCount());
    startStopPromise = null;
  }

  public static StepCounterModule getInstance() {
    return instance;
  }

  private boolean isStarted() {
    return preferences.contains(KEY_REQUEST_ID);
  }
}
