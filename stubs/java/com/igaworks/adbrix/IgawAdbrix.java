// A plain stand-in of IGAWorks analytics (adbrix): the calls are accepted and nothing is sent.
package com.igaworks.adbrix;

import android.content.Context;

import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;

public class IgawAdbrix {
  public static void firstTimeExperience(String activityName) {
  }

  public static void retention(String activityName) {
  }

  public static void purchase(Context context, String orderId, IgawCommerceProductModel product,
      IgawCommerce.IgawPaymentMethod paymentMethod) {
  }
}
