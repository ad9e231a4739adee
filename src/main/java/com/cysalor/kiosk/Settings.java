package com.cysalor.kiosk;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class Settings extends
        GeneratedMessageLite<Settings, Settings.Builder> implements
        SettingsOrBuilder {
  private Settings() {}
  public static final int BUILD_TIME_FIELD_NUMBER = 1;
  private long buildTime_;
  @Override
  public long getBuildTime() {
    return buildTime_;
  }
  /**
   * @param value The buildTime to set.
   */
  private void setBuildTime(long value) {

    buildTime_ = value;
  }
  private void clearBuildTime() {

    buildTime_ = 0L;
  }

  public static final int LANGUAGE_FIELD_NUMBER = 2;
  private String language_ = "";
  /**
   * @return The language.
   */
  @Override
  public String getLanguage() {
    return language_;
  }
  /**
   * @return The bytes for language.
   */
  @Override
  public ByteString
      getLanguageBytes() {
    return ByteString.copyFromUtf8(language_);
  }
  /**
   * @param value The language to set.
   */
  private void setLanguage(
      String value) {
    value.getClass();

    language_ = value;
  }
  private void clearLanguage() {

    language_ = getDefaultInstance().getLanguage();
  }
  /**
   * @param value The bytes for language to set.
   */
  private void setLanguageBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    language_ = value.toStringUtf8();

  }

  public static final int USER_ID_FIELD_NUMBER = 3;
  private String userId_ = "";
  /**
   * @return The userId.
   */
  @Override
  public String getUserId() {
    return userId_;
  }
  /**
   * @return The bytes for userId.
   */
  @Override
  public ByteString
      getUserIdBytes() {
    return ByteString.copyFromUtf8(userId_);
  }
  /**
   * @param value The userId to set.
   */
  private void setUserId(
      String value) {
    value.getClass();

    userId_ = value;
  }
  private void clearUserId() {

    userId_ = getDefaultInstance().getUserId();
  }
  /**
   * @param value The bytes for userId to set.
   */
  private void setUserIdBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    userId_ = value.toStringUtf8();

  }

  public static final int PASSWORD_FIELD_NUMBER = 4;
  private String password_ = "";
  /**
   * @return The password.
   */
  @Override
  public String getPassword() {
    return password_;
  }
  /**
   * @return The bytes for password.
   */
  @Override
  public ByteString
      getPasswordBytes() {
    return ByteString.copyFromUtf8(password_);
  }
  /**
   * @param value The password to set.
   */
  private void setPassword(
      String value) {
    value.getClass();

    password_ = value;
  }
  private void clearPassword() {

    password_ = getDefaultInstance().getPassword();
  }
  /**
   * @param value The bytes for password to set.
   */
  private void setPasswordBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    password_ = value.toStringUtf8();

  }

  public static Settings parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static Settings parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Settings parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static Settings parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Settings parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data);
  }
  public static Settings parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static Settings parseFrom(InputStream input)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static Settings parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static Settings parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static Settings parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static Settings parseFrom(
      CodedInputStream input)
      throws IOException {
    return parseFrom(DEFAULT_INSTANCE, input);
  }
  public static Settings parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(Settings prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        Settings, Builder> implements
      SettingsOrBuilder {
    // Construct using com.cysalor.kiosk.Settings.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    @Override
    public long getBuildTime() {
      return instance.getBuildTime();
    }
    /**
     * @param value The buildTime to set.
     * @return This builder for chaining.
     */
    public Builder setBuildTime(long value) {
      copyOnWrite();
      instance.setBuildTime(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearBuildTime() {
      copyOnWrite();
      instance.clearBuildTime();
      return this;
    }

    /**
     * @return The language.
     */
    @Override
    public String getLanguage() {
      return instance.getLanguage();
    }
    /**
     * @return The bytes for language.
     */
    @Override
    public ByteString
        getLanguageBytes() {
      return instance.getLanguageBytes();
    }
    /**
     * @param value The language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguage(
        String value) {
      copyOnWrite();
      instance.setLanguage(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearLanguage() {
      copyOnWrite();
      instance.clearLanguage();
      return this;
    }
    /**
     * @param value The bytes for language to set.
     * @return This builder for chaining.
     */
    public Builder setLanguageBytes(
        ByteString value) {
      copyOnWrite();
      instance.setLanguageBytes(value);
      return this;
    }

    /**
     * @return The userId.
     */
    @Override
    public String getUserId() {
      return instance.getUserId();
    }
    /**
     * @return The bytes for userId.
     */
    @Override
    public ByteString
        getUserIdBytes() {
      return instance.getUserIdBytes();
    }
    /**
     * @param value The userId to set.
     * @return This builder for chaining.
     */
    public Builder setUserId(
        String value) {
      copyOnWrite();
      instance.setUserId(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearUserId() {
      copyOnWrite();
      instance.clearUserId();
      return this;
    }
    /**
     * @param value The bytes for userId to set.
     * @return This builder for chaining.
     */
    public Builder setUserIdBytes(
        ByteString value) {
      copyOnWrite();
      instance.setUserIdBytes(value);
      return this;
    }

    /**
     * @return The password.
     */
    @Override
    public String getPassword() {
      return instance.getPassword();
    }
    /**
     * @return The bytes for password.
     */
    @Override
    public ByteString
        getPasswordBytes() {
      return instance.getPasswordBytes();
    }
    /**
     * @param value The password to set.
     * @return This builder for chaining.
     */
    public Builder setPassword(
        String value) {
      copyOnWrite();
      instance.setPassword(value);
      return this;
    }
    /**
     * @return This builder for chaining.
     */
    public Builder clearPassword() {
      copyOnWrite();
      instance.clearPassword();
      return this;
    }
    /**
     * @param value The bytes for password to set.
     * @return This builder for chaining.
     */
    public Builder setPasswordBytes(
        ByteString value) {
      copyOnWrite();
      instance.setPasswordBytes(value);
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  protected final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new Settings();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "buildTime_",
            "language_",
            "userId_",
            "password_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0003\u0002\u0208" +
              "\u0003\u0208\u0004\u0208";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<Settings> parser = PARSER;
        if (parser == null) {
          synchronized (Settings.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<Settings>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
    }
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    throw new UnsupportedOperationException();
  }


  private static final Settings DEFAULT_INSTANCE;
  static {
    Settings defaultInstance = new Settings();
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      Settings.class, defaultInstance);
  }

  public static Settings getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<Settings> PARSER;

  public static Parser<Settings> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
