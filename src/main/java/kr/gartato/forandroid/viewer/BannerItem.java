/*
 * A plain holder filled field by field; even numeric values such as nvSrl and saleNum are kept as
 * strings.
 */
package kr.gartato.forandroid.viewer;

/**
 * One recommended novel of the end-of-episode screen, as entry-view's viewer-novel data gives it.
 */
public class BannerItem {
  public String nvSrl;
  public String author;
  public String title;
  public String mainCategory;
  public String subCategory;
  public String cover;
  public String saleTxt;
  public String saleNum;
}
