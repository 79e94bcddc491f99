/*
 * Hosts the React Native component registered as "stepl", discarding any saved instance state.
 */
package app.stepl;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
  }

  @Override
  protected String getMainComponentName() {
    return "stepl";
  }
}
