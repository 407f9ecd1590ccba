/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.talsadex.patient;

public final class Manifest {

  public static final class permission {

    public static final String C2D_MESSAGE = "com.talsadex.blueridgept.patient.permission.C2D_MESSAGE";
  }
}
