/** Stand-in for the IGAWorks Adbrix commerce model (commerce constants): nothing is sent. */
package com.igaworks.commerce;

public class IgawCommerce {
  public enum Currency { KR_KRW }

  public enum IgawPaymentMethod { MobilePayment }
}
