/*
 * Extends MapSupplier with one method that merges in a string-keyed map.
 */
package kr.gartato.forandroid.viewer;

import java.util.Map;

public interface MapReceiver extends MapSupplier {
  void mergeValues(Map<String, Object> values);
}
