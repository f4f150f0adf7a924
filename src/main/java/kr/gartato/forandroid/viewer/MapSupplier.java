/*
 * Contract for objects that expose their values as a string-keyed map.
 */
package kr.gartato.forandroid.viewer;

import java.util.Map;

public interface MapSupplier {
  Map<String, Object> getValues();
}
