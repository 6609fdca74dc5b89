package com.calvotor.d2megaten;

/** Permissions this application might request. */
public final class Manifest {
  /**
   * Holds the permission string this application declares for cloud messages.
   */
  public static final class permission {
    /**
     * Allows an application to receive cloud to device messages sent by the
     * app's author.
     */
    public static final String C2D_MESSAGE="com.calvotor.d2megaten.permission.C2D_MESSAGE";
  }
}
