package pt.xd.kitchendisplay;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "pt.xd.kitchendisplay";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "original";

  public static final int VERSION_CODE = 39;

  public static final String VERSION_NAME = "2.6.0";
}
