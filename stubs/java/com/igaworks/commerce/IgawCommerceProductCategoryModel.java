/** Stand-in for the IGAWorks Adbrix commerce model (a product's categories): it only holds them, nothing is sent. */
package com.igaworks.commerce;

public class IgawCommerceProductCategoryModel {
  public final String[] categories;

  private IgawCommerceProductCategoryModel(String[] categories) {
    this.categories = categories;
  }

  public static IgawCommerceProductCategoryModel create(String... categories) {
    return new IgawCommerceProductCategoryModel(categories);
  }
}
