package com.igaworks.adbrix;

import android.content.Context;

import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

/** Stand-in for the IGAWorks Adbrix analytics events: plain, nothing is recorded or sent. */
public class IgawAdbrix {
  public static void firstTimeExperience(String name) {
  }

  public static void retention(String name) {
  }

  public static void purchase(Context context, String orderId, IgawCommerceProductModel product,
      IgawCommerce.IgawPaymentMethod paymentMethod) {
  }
}
