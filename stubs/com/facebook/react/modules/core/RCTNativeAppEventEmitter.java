// Stand-in for React Native's RCTNativeAppEventEmitter (see README): a JavaScript module.
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
  void emit(String eventName, Object data);
}
