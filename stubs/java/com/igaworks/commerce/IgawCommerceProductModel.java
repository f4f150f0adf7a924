/** Stand-in for the IGAWorks Adbrix commerce model (a purchased product): it only holds the values, nothing is sent. */
package com.igaworks.commerce;

import java.util.Map;

public class IgawCommerceProductModel {
  public String productId;
  public String productName;
  public Double price;
  public Double discount;
  public Integer quantity;
  public IgawCommerce.Currency currency;
  public IgawCommerceProductCategoryModel category;
  public Map<String, String> extraAttrs;

  public static IgawCommerceProductModel create(String productId, String productName, Double price,
      Double discount, Integer quantity, IgawCommerce.Currency currency,
      IgawCommerceProductCategoryModel category, Map<String, String> extraAttrs) {
    IgawCommerceProductModel model = new IgawCommerceProductModel();
    model.productId = productId;
    model.productName = productName;
    model.price = price;
    model.discount = discount;
    model.quantity = quantity;
    model.currency = currency;
    model.category = category;
    model.extraAttrs = extraAttrs;
    return model;
  }
}
