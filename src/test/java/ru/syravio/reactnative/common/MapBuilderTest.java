package ru.syravio.reactnative.common;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

/**
 * Checks MapBuilder's nesting: push opens a child map under a key, pop returns to the parent, and
 * put with one argument maps a key to itself.
 */
public class MapBuilderTest {
  @Test
  public void pushAndPopNestMapsAndBuildReturnsTheRoot() {
    MapBuilder builder = new MapBuilder().put("a", 1).push("b").put("c").push("d").put("e", 2).pop().pop().put("f", 3);
    assertEquals(Map.of("a", 1, "b", Map.of("c", "c", "d", Map.of("e", 2)), "f", 3), builder.build());

    // build keeps returning the same root, so later pushes and puts show in it.
    builder.push("g").put("h");
    assertEquals(Map.of("h", "h"), builder.build().get("g"));
  }
}
