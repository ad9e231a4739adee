package com.cysalor.kiosk;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Read-only view shared by Settings and its Builder, so callers can read fields from either one.
 */
public interface SettingsOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * @return The buildTime.
   */
  long getBuildTime();

  /**
   * @return The language.
   */
  String getLanguage();
  /**
   * @return The bytes for language.
   */
  ByteString
      getLanguageBytes();

  /**
   * @return The userId.
   */
  String getUserId();
  /**
   * @return The bytes for userId.
   */
  ByteString
      getUserIdBytes();

  /**
   * @return The password.
   */
  String getPassword();
  /**
   * @return The bytes for password.
   */
  ByteString
      getPasswordBytes();
}
