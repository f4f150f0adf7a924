/*
 * Extends MapSupplier with one method that applies a string-keyed map.
 */
package kr.gartato.forandroid.viewer;

import java.util.Map;

public interface MapSink extends MapSupplier {
  void applyValues(Map<String, Object> values);
}
