/*
 * Extends MapSupplier with one method that restores values from a map.
 */
package kr.gartato.forandroid.viewer;

import java.util.Map;

public interface MapUpdater extends MapSupplier {
  void restoreValues(Map<String, Object> values);
}
