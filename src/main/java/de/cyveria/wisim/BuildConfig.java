package de.cyveria.wisim;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "de.cyveria.wisim";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 18;

  public static final String VERSION_NAME = "1.0.17";

  public static final String GAME_URL = "https://game.example";

  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
}
