/*
 * Lazily creates one process-wide holder. It builds an SSL context pinned to the certificates
 * named in BuildConfig.CertificatePinning, read from the app's assets, and shares that context
 * with one instance of each SOAP API wrapper. The first getInstance(Context) call does all the
 * work; later calls return the same object and ignore their argument. getInstance() just returns
 * whatever exists, which is null before that first call. If no pinning list is configured or
 * loading fails, the exception is printed and every API receives a null context.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

import tw.com.meldarix.commonlibrary.BuildConfig;
import tw.com.meldarix.commonlibrary.internet.PinnedSSLContextFactory;

/**
 * SOAP API Provider (Singleton)
 *
 */
public class SoapProvider {

    private static SoapProvider INSTANCE;
    /**
     * Stays null when CertificatePinning is null, or when opening an asset or building the context
     * throws.
     */
    private SSLContext sslContext = null;

    private final AuthenticateAPI authenticateAPI;
    private final BloodPressureAPI bloodPressureAPI;
    private final BloodSugarAPI bloodSugarAPI;
    private final ErrorLogAPI errorLogAPI;
    private final HistoryRecordAPI historyRecordAPI;
    private final MeasurementAPI measurementAPI;
    private final PlanAPI planAPI;
    private final SPAPI spAPI;
    private final ApplicationAPI applicationAPI;
    private final SpidPrefixWordAPI spidPrefixWordAPI;
    private final MemberRegisterAPI memberRegisterAPI;
    private final TemperatureAPI temperatureAPI;
    private final CheeringAPI cheeringAPI;
    private final HomeAPI homeAPI;

    private SoapProvider(Context context) {

        try {
            String[] pinningFiles = BuildConfig.CertificatePinning;
            if (pinningFiles != null) {
                int certNum = pinningFiles.length;
                // One stream per listed asset name, in list order, all handed to the factory at
                // once.
                InputStream[] inputStreams = new InputStream[certNum];
                AssetManager assetManager = context.getAssets();
                for (int index = 0; index < certNum; index++) {
                    inputStreams[index] = assetManager.open(pinningFiles[index]);
                }
                sslContext = PinnedSSLContextFactory.getSSLContext(inputStreams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every API gets the same context object, so they all share one trust setup.
        this.authenticateAPI = new AuthenticateAPI(sslContext);
        this.bloodPressureAPI = new BloodPressureAPI(sslContext);
        this.bloodSugarAPI = new BloodSugarAPI(sslContext);
        this.errorLogAPI = new ErrorLogAPI(sslContext);
        this.historyRecordAPI = new HistoryRecordAPI(sslContext);
        this.measurementAPI = new MeasurementAPI(sslContext);
        this.planAPI = new PlanAPI(sslContext);
        this.spAPI = new SPAPI(sslContext);
        this.applicationAPI = new ApplicationAPI(sslContext);
        this.spidPrefixWordAPI = new SpidPrefixWordAPI(sslContext);
        this.memberRegisterAPI = new MemberRegisterAPI(sslContext);
        this.temperatureAPI = new TemperatureAPI(sslContext);
        this.cheeringAPI = new CheeringAPI(sslContext);
        this.homeAPI = new HomeAPI(sslContext);
    }

    /**
     * Synchronized so that two first-time callers cannot both construct an instance; the context
     * argument is used only on that first call.
     */
    public static synchronized SoapProvider getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SoapProvider(context);
        }
        return INSTANCE;
    }

    /**
     * Takes no context and is not synchronized; it returns null until getInstance(Context) has run
     * once.
     */
    public static SoapProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Null when pinning was not set up.
     */
    public SSLContext getSSLContext() {
        return sslContext;
    }

    public AuthenticateAPI getAuthenticateAPI() {
        return authenticateAPI;
    }

    public BloodPressureAPI getBloodPressureAPI() {
        return bloodPressureAPI;
    }

    public BloodSugarAPI getBloodSugarAPI() {
        return bloodSugarAPI;
    }

    public ErrorLogAPI getErrorLogAPI() {
        return errorLogAPI;
    }

    public HistoryRecordAPI getHistoryRecordAPI() {
        return historyRecordAPI;
    }

    public MeasurementAPI getMeasurementAPI() {
        return measurementAPI;
    }

    public PlanAPI getPlanAPI() {
        return planAPI;
    }

    public SPAPI getSPAPI() {
        return spAPI;
    }

    public ApplicationAPI getApplicationAPI() {
        return applicationAPI;
    }

    public SpidPrefixWordAPI getSpidPrefixWordAPI() {
        return spidPrefixWordAPI;
    }

    public MemberRegisterAPI getMemberRegisterAPI() {
        return memberRegisterAPI;
    }

    public TemperatureAPI getTemperatureAPI() {
        return temperatureAPI;
    }

    public CheeringAPI getCheeringAPI() {
        return cheeringAPI;
    }

    public HomeAPI getHomeAPI() {
        return homeAPI;
    }
}
