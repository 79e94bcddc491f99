/*
 * Supplies React Native's host, whose only package is StepCounterPackage, and gives WorkManager
 * its configuration as a provider. It creates nothing at launch; each part is built when asked
 * for.
 */
package app.stepl;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Collections;
import java.util.List;

/**
 * As a Configuration.Provider, WorkManager initialises on demand, when StepCounterModule asks for it.
 */
public class MainApplication extends Application implements ReactApplication, Configuration.Provider {
  private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Collections.singletonList(new StepCounterPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @NonNull
  @Override
  public Configuration getWorkManagerConfiguration() {
    // Default WorkManager settings, built anew on each call.
    return new Configuration.Builder().build();
  }
}
