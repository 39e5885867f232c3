package tw.com.meldarix.commonlibrary;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "tw.com.meldarix.commonlibrary";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "examplevendor";

  public static final String ProgramID = "YOUR_PROGRAM_ID";
  public static final String NameSpace = "http://tempuri.org/";
  public static final String ServerName = "ExampleWebService";
  public static final String DomainName = "https://cloud1.health-app.example";
  public static final String DomainNameTest = "https://test.health-app.example/";
  public static final String Password = "YOUR_PASSWORD";
  public static final String defaultDownloadApkURL = "https://downloads.health-app.example/app/android_download_app.htm";
  public static final String[] CertificatePinning = new String[] {"wowgohealth_2024_2025.cer", "wowgohealth_2023_2024.cer"};
  public static final String defaultGooglePlayURL = "https://play.google.com/store/apps/details?id=tw.com.lanleto";
  public static final int smsMinutesLimit = 5;
  public static final boolean showCountryFlag = false;
  public static final String smsAcc6ssProfileEvery8D = "{\"endPoint\":\"api.e8d.tw\",\"path\":\"API21/HTTP/sendSMS.ashx\",\"signName\":\"示例應用服務\",\"acc6ssK6yID\":\"YOUR_EVERY8D_USER_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_EVERY8D_PASSWORD\",\"companyName\":\"ExampleCompany\"}";
  public static final String smsAcc6ssProfileAliyunChina = "{\"endPoint\":\"dysmsapi.aliyuncs.com\",\"signName\":\"示例应用\",\"templateCode\":\"SMS_220250009\",\"templateParam\":\"code\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\",\"companyName\":\"ExampleCompany\"}";
  public static final String smsAcc6ssProfileAliyunTaiwan = "{\"endPoint\":\"dysmsapi.aliyuncs.com\",\"signName\":\"SampleApp\",\"templateCode\":\"SMS_224357216\",\"templateParam\":\"code\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\",\"companyName\":\"ExampleCompany\"}";
  public static final String smsAcc6ssProfileAliyunInternational = "{\"endPoint\":\"dysmsapi.aliyuncs.com\",\"signName\":\"SampleApp\",\"templateCode\":\"SMS_219754886\",\"templateParam\":\"code\",\"acc6ssK6yID\":\"YOUR_ACCESS_KEY_ID\",\"acc6ssK6yS6cr6t\":\"YOUR_ACCESS_KEY_SECRET\",\"companyName\":\"ExampleCompany\"}";
  public static final boolean phoneInternational = true;
  public static final boolean phoneFormatWithZero = false;
  public static final String phoneDefaultCountryCode = "TW";
  public static final String selectTopCountry = "TW,CN,HK,TH,KH,US,AU";
}
