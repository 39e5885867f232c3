package tw.com.lanleto;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tw.com.lanleto";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "elrevik";
  public static final int VERSION_CODE = 277;
  public static final String VERSION_NAME = "2.1.98";

  public static final boolean showDemoSN = Boolean.parseBoolean("true");
  public static final boolean isPhoneRequired = Boolean.parseBoolean("true");
  public static final boolean isEmailRequired = Boolean.parseBoolean("false");
  public static final boolean SMSVerification = Boolean.parseBoolean("true");
  public static final boolean EmailVerification = Boolean.parseBoolean("false");
  public static final boolean supportWeightReached = Boolean.parseBoolean("true");
  public static final boolean supportUnitSetting = Boolean.parseBoolean("true");
  public static final boolean supportTemperatureUnitSetting = Boolean.parseBoolean("true");
  public static final boolean supportTemperatureReached = Boolean.parseBoolean("true");
  public static final boolean supportECGInedxReached = Boolean.parseBoolean("true");
  public static final boolean isSupportOnlineAdviceReply = Boolean.parseBoolean("true");
  public static final boolean isSupportL10N = Boolean.parseBoolean("false");
  public static final String AppName = "WowGoHealth";
  public static final String SPID = "YOUR_SPID";
  public static final String ProgramPW = "YOUR_PROGRAM_PW";
  public static final String SerialNumber = "YOUR_SERIAL_NUMBER";
  public static final boolean meProgressShowPoint = Boolean.parseBoolean("false");
  public static final boolean loginConfirmPersonalInfo = Boolean.parseBoolean("false");
  public static final boolean autoInputPrefix = Boolean.parseBoolean("false");
  public static final String DefaultPrefix = "";
  public static final int initWeightUnit = 0;
  public static final int initTemperatureUnit = 0;
  public static final int initBloodSugarUnit = 0;
  public static final boolean autoRecordDelete = Boolean.parseBoolean("false");
  public static final boolean autoRecordModify = Boolean.parseBoolean("false");
  public static final boolean showMenuRightIcon = Boolean.parseBoolean("true");
  public static final boolean recordManualSave = Boolean.parseBoolean("true");
  public static final String tabBarLayoutName = "tab_bar_new";
}
