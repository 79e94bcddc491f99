/*
 * Fluent builder for nested string-keyed maps. The deque holds the root map first and the
 * currently open child maps after it. put writes into the innermost map, push nests a new map and
 * descends into it, and pop returns to the parent.
 */
package ru.syravio.reactnative.common;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Deque<Map<String, Object>> deque = new ArrayDeque<>();


    public MapBuilder() {
        deque.addLast(new HashMap<>());
    }


    public MapBuilder put(String key, Object value) {
        deque.getLast().put(key, value);
        return this;
    }

    public MapBuilder put(String key) {
        return put(key, key);
    }

    public MapBuilder push(String key) {
        Map<String, Object> map = new HashMap<>();
        put(key, map);
        deque.addLast(map);
        return this;
    }

    public MapBuilder pop() {
        // Popping the root empties the deque, after which put and build throw
        // NoSuchElementException.
        deque.removeLast();
        return this;
    }

    public Map<String, Object> build() {
        return deque.getFirst();
    }

}
