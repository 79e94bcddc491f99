/*
 * Base for React Native native modules that publish named events to JavaScript. Subclasses
 * register events with addEventName and keep the returned index. getConstants exposes each
 * registered name under "events", and emit sends events through RCTNativeAppEventEmitter using the
 * tag-prefixed name.
 */
package ru.syravio.reactnative.common;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class BaseModule extends ReactContextBaseJavaModule {

    public final String tag;
    private final List<List<String>> eventNames = new ArrayList<>();


    public BaseModule(ReactApplicationContext reactContext, String tag) {
        super(reactContext);
        this.tag = tag;
    }

    @Override
    public String getName() {
        return tag;
    }

    @Override
    public Map<String, Object> getConstants() {
        MapBuilder mapBuilder = null;
        // With no registered events this returns null rather than an empty map. Otherwise it
        // returns {"events": {"ready": "Cam_ready"}} for tag "Cam" and event "ready".
        if (!eventNames.isEmpty()) {
            MapBuilder builder = new MapBuilder();
            for (List<String> it : eventNames) {
                // A repeated local name overwrites the earlier entry in the HashMap, so the later
                // prefixed value wins.
                builder.put(it.get(0), it.get(1));
            }
            mapBuilder = new MapBuilder().put("events", builder.build());
        }
        return mapBuilder != null ? mapBuilder.build() : null;
    }


    public void emit(String eventName) {
        emit(eventName, Arguments.createMap());
    }

    public void emit(String eventName, WritableMap params) {
        // Mutates the caller's map, adding an "eventName" key so JS listeners receive the name in
        // the payload.
        params.putString("eventName", eventName);
        getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class).emit(eventName, params);
    }

    public void emit(int index) {
        // Index comes from addEventName; an unknown index throws IndexOutOfBoundsException before
        // anything is emitted.
        emit(eventNames.get(index).get(1));
    }

    public void emit(int index, WritableMap params) {
        emit(eventNames.get(index).get(1), params);
    }

    public ReactApplicationContext reactApplicationContext() {
        return getReactApplicationContext();
    }

    // Registers an event; its JS-side name is prefixed with the module tag. Returns the event's index.
    protected int addEventName(String eventName) {
        eventNames.add(Arrays.asList(eventName, String.format("%s_%s", tag, eventName)));
        return eventNames.size() - 1;
    }

}
