/*
 * Exercises BaseModule through an anonymous subclass named Cam. The tests cover event
 * registration, the constants this produces and emission to JavaScript, which the stub context
 * records in the ReactNativeJS log.
 */
package ru.syravio.reactnative.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BaseModuleTest {
  private final BaseModule module =
      new BaseModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()), "Cam") {};

  @Test
  public void registeredEventsBecomeConstantsAndReachJavaScriptByNameOrIndex() {
    // With no event registered, the constants are null.
    assertNull(module.getConstants());
    // addEventName returns the new event's index, counting from 0 in registration order.
    assertEquals(0, module.addEventName("ready"));
    assertEquals(1, module.addEventName("error"));
    assertEquals(Map.of("events", Map.of("ready", "Cam_ready", "error", "Cam_error")), module.getConstants());

    module.emit(0);
    WritableMap params = Arguments.createMap();
    params.putInt("code", 3);
    params.putString("eventName", "mine");
    // The caller's eventName "mine" is replaced by the full name Cam_error, and it now comes after
    // the caller's code entry.
    module.emit(1, params);
    // An event emitted by plain string goes out as is, without the module prefix.
    module.emit("other");
    assertEquals(List.of(
        "RCTNativeAppEventEmitter.emit[Cam_ready, {eventName=Cam_ready}]",
        "RCTNativeAppEventEmitter.emit[Cam_error, {code=3, eventName=Cam_error}]",
        "RCTNativeAppEventEmitter.emit[other, {eventName=other}]"),
        ShadowLog.getLogsForTag("ReactNativeJS").stream().map(log -> log.msg).collect(Collectors.toList()));
  }

  @Test(expected = IndexOutOfBoundsException.class)
  public void emitWithAnUnknownIndexThrows() {
    module.addEventName("ready");
    // After one registration only index 0 exists, so index 1 is out of range.
    module.emit(1);
  }
}
