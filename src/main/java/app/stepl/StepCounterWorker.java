/*
 * Runs step counting as a long-lived foreground WorkManager job with an ongoing notification.
 * startWork promotes the job to the foreground and returns a future whose resolver starts
 * StepCounter with this worker as sensor listener, then reports the result to StepCounterModule.
 * Only the cancellation listener completes the future, so the job runs until it is cancelled; the
 * listener then stops the counter and resolves the pending stop promise. Sensor events go straight
 * to StepCounter.processData.
 */
package app.stepl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

public class StepCounterWorker extends ListenableWorker implements SensorEventListener {
  /**
   * Input key for the starting step count, which is read with a default of 0.
   */
  public static final String KEY_INITIAL_STEP_COUNT =
      String.format("%s.%s", StepCounterWorker.class.getName(), "initial_step_count");
  private static final String TAG = "StepCounterWorker";
  private final NotificationManager notificationManager;

  private final CallbackToFutureAdapter.Resolver<Result> callback = new CallbackToFutureAdapter.Resolver<Result>() {
    CallbackToFutureAdapter.Completer<Result> completer;

    @Override
    public Object attachCompleter(@NonNull CallbackToFutureAdapter.Completer<Result> completer) {
      this.completer = completer;
      // Runs directly on the cancelling thread, and stops the counter first so that the stop
      // promise reports the count after the sensors are unregistered.
      completer.addCancellationListener(() -> {
        StepCounter.INSTANCE.stop();
        StepCounterModule.getInstance().resolveStop();
        completer.set(Result.failure());
      }, Runnable::run);

      boolean started = StepCounter.INSTANCE.start(
          getApplicationContext(),
          StepCounterWorker.this,
          getInputData().getInt(KEY_INITIAL_STEP_COUNT, 0)
      );
      StepCounterModule.getInstance().resolveStart(getId().toString(), started);

      // The returned string only labels the future and does not complete it.
      return "Run eternally...";
    }
  };

  public StepCounterWorker(Context context, WorkerParameters params) {
    super(context, params);
    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    StepCounter.INSTANCE.processData(event);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @NonNull
  @Override
  public ListenableFuture<Result> startWork() {
    setForegroundAsync(createForegroundInfo());
    return CallbackToFutureAdapter.getFuture(callback);
  }

  @NonNull
  private ForegroundInfo createForegroundInfo() {
    Context context = getApplicationContext();
    String channelId = null;
    // Notification channels exist from API 26 on; earlier versions build the notification with no
    // channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(getClass().getPackage().getName(), "Channel name", NotificationManager.IMPORTANCE_NONE);
      notificationManager.createNotificationChannel(channel);
      channelId = channel.getId();
    }

    Notification notification = new NotificationCompat.Builder(context, channelId)
        .setContentTitle("Step & Play")
        .setTicker("Step & Play")
        .setSmallIcon(R.drawable.ic_launcher_foreground)
        .setOngoing(true)
        .build();
    return new ForegroundInfo(42, notification);
  }
}
