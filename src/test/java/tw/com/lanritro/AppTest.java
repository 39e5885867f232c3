package tw.com.lanritro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import server.Account;
import server.WebServer;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;

/**
 * The app in its host, Robolectric, talking to the web-service stand-in: the server comes up once
 * per JVM on a free loopback port and the setting lanleto.server points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
    protected static WebServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new WebServer();
            System.setProperty("lanleto.server", server.start());
        }
    }

    private static volatile Throwable crash;
    /** The threads alive when the test began: the work it starts runs on others. */
    private Set<Thread> threads;
    /** The app's static state as a new process has it, taken before the first test. */
    private static Map<Field, Object> firstValues;

    /** The app's own handler ends the process; a test reports the crash instead. */
    @Before
    public void catchCrashes() throws Exception {
        crash = null;
        threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        if (firstValues == null) {
            firstValues = new HashMap<>();
            for (Field field : staticState()) {
                firstValues.put(field, copy(field.get(null)));
            }
        }
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crash = e;
        });
    }

    /** Each test ends as its process would: its work done, then the app's static state as a new process has it. */
    @After
    public void forgetSingletons() throws Exception {
        try {
            finishStartedWork();
        } finally {
            for (ServiceController<? extends Service> running : runningServices.values()) {
                running.destroy();
            }
            runningServices.clear();
            reset();
        }
    }

    /** Each test gets a new Application; the app's singletons would keep the last one's database and context. */
    @SuppressWarnings("unchecked")
    private static void reset() throws Exception {
        for (String name : new String[] {"tw.com.meldarix.wghserieslibrary.database.DatabaseProvider",
                "tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider", "com.zendarel.utility.CustomThemeHelper",
                "tw.com.meldarix.commonlibrary.helper.SSLCheckHelper", "com.meldarix.api.BLEManager",
                "com.meldarix.api.GshBLEDeviceManager", "com.calrovia.ble.LsBleManager",
                "com.calrovia.ble.connection.ConnectionExceptionManager", "com.elrevik.api.GoldenBFA",
                "tw.CalneZa.gsh420.GSH420Manager", "com.yc.pedometer.sdk.UTESQLOperate", "com.yc.pedometer.sdk.DataProcessing",
                "com.yc.pedometer.sdk.WriteCommandToBLE", "com.yc.pedometer.sdk.BLEServiceOperate", "com.yc.pedometer.update.Updates"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // androidx's FileProvider keeps each authority's roots, which name the last test's data directory.
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The screens' and services' static fields (upload-in-progress flags, the shop URL, the last choices) too.
        for (Map.Entry<Field, Object> first : firstValues.entrySet()) {
            Object now = first.getKey().get(null);
            if (now instanceof Collection) {
                ((Collection<?>) now).clear();
                ((Collection<Object>) now).addAll((Collection<?>) first.getValue());
            } else if (!Modifier.isFinal(first.getKey().getModifiers())) {
                first.getKey().set(null, copy(first.getValue()));
            }
        }
    }

    /** The static fields that the app's screens, services and device classes use as the session's state. */
    private static List<Field> staticState() throws ClassNotFoundException {
        List<Field> fields = new ArrayList<>();
        for (String name : new String[] {"tw.com.lanritro.MyMainPage", "tw.com.lanritro.MySetting", "tw.com.lanritro.MemberRegister",
                "tw.com.lanritro.NewOrEditMemberPlan", "tw.com.lanritro.NewOrEditSportRecord", "tw.com.lanritro.NewOrEditMealRecord",
                "tw.com.lanritro.NewOrEditBloodglucose2", "tw.com.lanritro.wgt_add", "tw.com.lanritro.SPNewMainPage",
                "tw.com.meldarix.commonlibrary.internet.webapi.soap.MeasurementAPI",
                "tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodPressureAPI",
                "tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodSugarAPI",
                "tw.com.meldarix.commonlibrary.internet.webapi.soap.TemperatureAPI",
                "tw.com.meldarix.commonlibrary.helper.SSLCheckHelper", "com.meldarix.temperature.service.UpdateTemperatureRecordService",
                "com.zendarel.service.UpdateBloodPressureRecordService", "com.zendarel.service.UpdateBloodGlucoseRecordService",
                "com.zendarel.service.SportRecordJsonUploadService", "com.zendarel.service.HeartRateRecordUploadService",
                "com.zendarel.service.SleepAnalyzeRecordUploadService", "com.zendarel.service.AddOriginalSleepRecordsService",
                "com.zendarel.service.DeleteOriginalSleepRecordsService", "com.zendarel.service.BleStartDataReceiveService",
                "tw.CalneZa.gsh417.BleStartDataReceiveService", "tw.CalneZa.gsh420.GSH420Manager",
                "tw.CalneZa.gsh420.CalneZa_GSH420R_DataReceive_Service", "golden.ble.commom.BleDeviceManager",
                "com.meldarix.bloodpressure.GSH_862BLEDevice", "com.meldarix.bloodpressure.GSH822BLEDevice",
                "com.meldarix.bloodpressure.BPTrulyBleDevice"}) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && field.getType() != type && !(Modifier.isFinal(mod) && !Collection.class.isAssignableFrom(field.getType()))) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object copy(Object value) {
        if (value instanceof Object[]) {
            return ((Object[]) value).clone();
        }
        return value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    /**
     * What the test set going and left unfinished (a request on its way, the callback of its reply, a
     * service that it starts) would land in the next test, with its static flags still set: it runs to
     * its end here, as it would in the app, for at most 10 s.
     */
    private void finishStartedWork() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (!working() && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app()).peekNextStartedService() == null) {
                break;
            }
            Thread.sleep(20);
        }
        if (crash != null) {
            throw new AssertionError("the app crashed after the test", crash);
        }
    }

    /** Whether a thread that the test started is running (not parked waiting for more work). */
    private boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!threads.contains(t) && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) {
                return true;
            }
        }
        return false;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** An account on the stand-in with a weight-loss plan, so that logging in ends on the main page. */
    protected static Account account(String name, String password) {
        Account a = server.store().addAccount(name, password);
        a.setPlan("Height", "170", "FtWeight", "80", "TgWeight", "70", "EndDate", "2030-12-31T23:59:59");
        return a;
    }

    /** Stores the user as logged in, the way login does after LoginV3. */
    protected static void storeLoggedInUser(String name, String password) {
        DatabaseProvider.getInstance().getDatabaseHelper().insertUser(name, password, "62167687", "62167687");
    }

    /** Runs the main looper, the started IntentServices and the server's replies until done() holds. */
    protected static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (crash != null) {
                throw new AssertionError("the app crashed", crash);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runStartedServices();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The started plain (not Intent-) services that run, by class; stopService ends them. */
    private static final Map<Class<?>, ServiceController<? extends Service>> runningServices = new HashMap<>();

    /**
     * Robolectric starts no services by itself: this runs each IntentService that was started, and
     * creates each other Service on its first start (later starts reach its onStartCommand).
     */
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() {
        Intent intent;
        // Stops are run before each start, so a stop and a start made in that order end with the service running.
        while (true) {
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                try {
                    ServiceController<? extends Service> running = runningServices.remove(Class.forName(intent.getComponent().getClassName()));
                    if (running != null) {
                        running.destroy();
                    }
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            if ((intent = shadowOf(app()).getNextStartedService()) == null) {
                return;
            }
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
                } else if (Service.class.isAssignableFrom(type)) {
                    ServiceController<? extends Service> running = runningServices.get(type);
                    if (running == null) {
                        running = Robolectric.buildService((Class<? extends Service>) type, intent).create();
                        runningServices.put(type, running);
                    }
                    running.withIntent(intent).startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A plain service started and not stopped since, or null. */
    @SuppressWarnings("unchecked")
    protected static <T extends Service> T runningService(Class<T> type) {
        ServiceController<? extends Service> running = runningServices.get(type);
        return running == null ? null : (T) running.get();
    }

    /** The activity that the given one started last, created and resumed. */
    protected static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the screen shows, in layout order. */
    protected static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
