package br.com.obretra.livestorro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "br.com.obretra.livestorro";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0-debug";
  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
  public static final String YOUTUBE_CLIENT_ID = "YOUR_YOUTUBE_CLIENT_ID.apps.googleusercontent.com";
  public static final String YOUTUBE_REDIRECT_URI = "br.com.obretra.livestorro:/oauth2redirect";
  // Google's addresses unless the system properties point the app at another server (read per request).
  public static String tokenEndpoint() { return System.getProperty("livestorro.tokenEndpoint", "https://oauth2.googleapis.com/token"); }
  public static String youtubeApiBase() { return System.getProperty("livestorro.youtubeApiBase", "https://www.googleapis.com/youtube/v3"); }
}
