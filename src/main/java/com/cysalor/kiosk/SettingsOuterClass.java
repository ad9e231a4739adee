/*
 * Provides a no-op hook for registering protobuf extensions, of which there are none.
 */
package com.cysalor.kiosk;

import com.google.protobuf.ExtensionRegistryLite;

public final class SettingsOuterClass {
  private SettingsOuterClass() {}
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }
}
