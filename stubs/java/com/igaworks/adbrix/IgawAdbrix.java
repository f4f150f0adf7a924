package com.igaworks.adbrix;

/** Stand-in for the IGAWorks Adbrix analytics events: plain, nothing is recorded or sent. */
public class IgawAdbrix {
  public static void firstTimeExperience(String name) {
  }

  public static void retention(String name) {
  }
}
