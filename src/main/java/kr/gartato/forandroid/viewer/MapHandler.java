/*
 * Declares one callback that accepts a string-keyed map of values.
 */
package kr.gartato.forandroid.viewer;

import java.util.Map;

public interface MapHandler {
  void writeValues(Map<String, Object> values);
}
