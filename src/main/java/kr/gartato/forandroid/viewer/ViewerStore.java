/*
 * Extends MapSupplier with position, label and selected-index accessors, a defaulted string
 * lookup, and bulk loading from a map.
 */
package kr.gartato.forandroid.viewer;

import java.util.Map;

public interface ViewerStore extends MapSupplier {
  public void setPair(int scrollPosition, int menuLevel);
  public int getPosition();
  public String getLabel();
  public int getSelectedIndex();
  public String lookupValue(String key, String defaultValue);
  public void loadValues(Map<String, Object> source);
  
}
