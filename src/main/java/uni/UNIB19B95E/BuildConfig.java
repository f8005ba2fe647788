package uni.UNIB19B95E;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.UNIB19B95E";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 314;
  public static final String VERSION_NAME = "2.6.16";
  public static final String OAK = "YOUR_OAK_KEY";
  public static final String UTSVersion = "42313942393545";
}
