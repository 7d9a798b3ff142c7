package com.up366.judicial;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String judicial="getui.permission.GetuiService.com.up366.judicial";
  }
}
