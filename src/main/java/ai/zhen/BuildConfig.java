package ai.zhen;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ai.zhen.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.0.104";
  public static final String DEFAULT_SERVER_URL = "http://203.0.113.1";
}
