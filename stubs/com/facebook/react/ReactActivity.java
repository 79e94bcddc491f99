// Stand-in for React Native's ReactActivity (see README): no JavaScript runs. At start it does the
// host's part: it creates the native modules of the application's packages, as the bridge does.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.Map;

public abstract class ReactActivity extends Activity {
  private final Map<String, NativeModule> nativeModules = new HashMap<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ReactApplicationContext reactContext = new ReactApplicationContext(this);
    for (ReactPackage reactPackage : ((ReactApplication) getApplication()).getReactNativeHost().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
        nativeModules.put(module.getName(), module);
      }
    }
    Log.i("ReactNative", "Running \"" + getMainComponentName() + "\" (no JavaScript here)");
  }

  protected abstract String getMainComponentName();

  /** The module that JavaScript reaches as NativeModules[name]. */
  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }
}
