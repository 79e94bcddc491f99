// Stand-in for React Native's Promise (see README): the caller, here JavaScript's side, implements it.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);
}
