/*
 * Nested constant holding one permission name string for lookup from code.
 */
package com.ralrolor.notfall_allesok_app;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.ralrolor.notfall_allesok_app.permission.MAPS_RECEIVE";
  }
}
