/*
 * Drives the heart-rhythm screens end to end under Robolectric. Each job test logs a member in and
 * opens the ECG screen from the main page's grid. Where a box is needed, the test connects an
 * EcgBoxPeripheral through the shadow Bluetooth adapter and then streams ECG to the app's newest
 * ecg_handler_thread looper. Records pass from the local data sources to the EcgFamily server
 * model and back, and the tests check both stores and the shown text. The rule tests seed local
 * rows with measured() and intervals(), so uploads and analysis start when the screen opens. State
 * shared across helpers is the account, the GATT captured at connect and the streaming thread,
 * which stopTheBox ends after every test.
 */
package com.meldarix.ecgbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.meldarix.ecgbox.database.ECGBreathRecordDataEntity;
import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexRecordDataEntity;
import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;
import com.meldarix.ecgbox.database.ECGIndexRecordVersionDataSource;
import com.meldarix.ecgbox.database.ECGIndexResultDataSource;
import com.meldarix.ecgbox.database.ECGIndexResultVersionDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;
import com.meldarix.ecgbox.ui.BreathHeartRateTrendActivity;
import com.meldarix.ecgbox.ui.BreathTrainingCalendarActivity;
import com.meldarix.ecgbox.ui.BreathTrainingDetailActivity;
import com.meldarix.ecgbox.ui.BreathingTrainingNewActivity;
import com.meldarix.ecgbox.ui.HeartRhythmNewActivity;
import com.meldarix.ecgbox.ui.HeartRhythmNumberMeansActivity;
import com.meldarix.ecgbox.ui.IndexDetailRecordActivity;
import com.meldarix.ecgbox.ui.IndexHistoryActivity;
import devices.EcgBoxPeripheral;
import server.Account;
import server.EcgFamily;
import tw.com.lanleto.R;
import tw.com.lanritro.AppTest;
import tw.com.lanritro.MyMainPage;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;

/**
 * The ECG box jobs from the main page's heart-rhythm tile, with the stand-in box (devices.EcgBoxPeripheral)
 * under Robolectric's Bluetooth shadows and the web-service stand-in.
 */
public class EcgBoxTest extends AppTest {

    /**
     * Set by login(). openEcg logs in only while this is null, and the tests read the server's
     * rows for this account through EcgFamily.data.
     */
    private Account account;
    /**
     * The GATT the app opened to the box, captured by the connection interceptor in connect().
     * stream() needs it, so connect must run before stream.
     */
    private BluetoothGatt gatt;
    /**
     * The thread returned by the latest box.stream call. Only this latest one is joined after the
     * test.
     */
    private Thread streaming;

    /** The box stops sending, and the ECGBox singleton lets go of this test's app. */
    @After
    public void stopTheBox() throws InterruptedException {
        // Null when a test never streamed. Interrupting and then joining makes the sending thread
        // end before the ECGBox singleton is stopped.
        if (streaming != null) {
            streaming.interrupt();
            streaming.join();
        }
        ECGBox.getInstance().stop();
    }

    /**
     * Creates the member on the server and stores the same name and password as the app's
     * logged-in user, so the app's requests run as this account.
     */
    private void login() {
        account = account("ecguser", "pass1234");
        storeLoggedInUser("ecguser", "pass1234");
    }

    /** A logged-in member on the main page taps the heart-rhythm tile. */
    private Activity openEcg() {
        // Rule tests call login() themselves before seeding rows. This check keeps that account
        // rather than creating a second one.
        if (account == null) {
            login();
        }
        Activity main = Robolectric.buildActivity(MyMainPage.class).setup().get();
        waitUntil(() -> true);
        GridView grid = main.findViewById(R.id.mainGridView);
        // Clicks each tile whose name text equals the heart-rhythm string. next(main) then takes
        // the activity that click started.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (main.getString(R.string.str_heartRhythm).equals(((TextView) tile.findViewById(R.id.tvMainMenuName)).getText().toString())) {
                tile.performClick();
            }
        }
        Activity ecg = next(main);
        assertEquals(HeartRhythmNewActivity.class, ecg.getClass());
        waitUntil(() -> true);
        return ecg;
    }

    /** Bluetooth on, permissions granted; the Bluetooth icon's scan finds the box, which the app sets up. */
    private void connect(Activity ecg, EcgBoxPeripheral box) {
        // Everything the app checks before scanning is switched on first: the adapter, the BLE
        // feature, the scan, connect and location permissions, and the GPS provider.
        BluetoothAdapter adapter = app().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The remote device at the box's address gets EcgBoxPeripheral.NAME, so the scan result
        // carries the box's name.
        BluetoothDevice device = adapter.getRemoteDevice(box.address);
        shadowOf(device).setName(EcgBoxPeripheral.NAME);
        // When the app connects, the interceptor keeps the GATT for stream() and offers each of
        // the box's services for discovery. Only then does it call connect, so the services are in
        // place before the app discovers them.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            for (BluetoothGattService s : box.services()) {
                shadowOf(g).addDiscoverableService(s);
            }
            g.connect();
        });
        // Tapping the Bluetooth icon starts the scan. The wait ends once a scan callback is
        // registered, and every registered callback then receives the box's advertisement.
        ecg.findViewById(R.id.iv_ble).performClick();
        waitUntil(() -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, box.advertisement(device));
        }
        // connect() returns only once the box reports itself accepted, so callers can stream
        // straight away.
        waitUntil(box::accepted);
    }

    /** The box sends this much ECG, speed times real time, as fast as the app's (newest) ECG thread takes it. */
    private void stream(EcgBoxPeripheral box, double seconds, double speed) {
        // Several ecg_handler_thread threads can exist when the ECG screen was opened more than
        // once. The one with the highest id is taken, since the JVM gives each newly created
        // thread a higher id.
        HandlerThread newest = null;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && "ecg_handler_thread".equals(t.getName()) && (newest == null || t.getId() > newest.getId())) {
                newest = (HandlerThread) t;
            }
        }
        // If no thread with that name exists, newest stays null and this call throws
        // NullPointerException.
        Looper receiver = newest.getLooper();
        // The box sends the given seconds of ECG at speed times real time to the GATT callback on
        // that looper. For example, 175 s at 100 takes about 1.75 s.
        streaming = box.stream(gatt, shadowOf(gatt).getGattCallback(), seconds, speed, receiver);
    }

    /**
     * Re-reads the whole local index table on every call, so waitUntil conditions see rows written
     * by the app's threads.
     */
    private static List<ECGIndexRecordDataEntity> indexRecords() {
        return new ECGIndexRecordDataSource(app()).getAllECGIndexRecord();
    }

    /**
     * One 175 s recording at 75 bpm goes through the whole chain: saved locally, uploaded,
     * analysed and shown. A second recording then checks that an upload carries only its own
     * samples.
     */
    @Test
    public void sixIndexMeasurementIsSavedUploadedAnalysedAndShown() {
        Activity ecg = openEcg();
        // The reminder setting "4" is given a target of 2, so the single measurement below shows
        // as 1 of 2, which is 50.0%.
        DatabaseProvider.getInstance().getDatabaseHelper().addOrUpdateReminderSetting("4", 2, 0);
        EcgBoxPeripheral box = new EcgBoxPeripheral("01:23:45:67:89:AB", 75);
        connect(ecg, box);
        assertTrue(texts(ecg).contains("80%"));
        stream(box, 175, 100);
        // Waits for both the local save and the upload. The upload is seen as a server id above
        // zero.
        waitUntil(() -> indexRecords().size() == 1 && indexRecords().get(0).getServerId() > 0);
        assertTrue(texts(ecg).toString(), texts(ecg).contains(ecg.getString(R.string.week_achieved) + ": 50.0%"));

        // What was recorded reached the server: 150 s of beats about 800 ms apart, and the samples.
        EcgFamily.Row uploaded = EcgFamily.data(account).records.get(0);
        ECGIndexRecordDataEntity saved = indexRecords().get(0);
        assertEquals(uploaded.id, saved.getServerId());
        assertEquals(saved.getR2r(), uploaded.get("R2r"));
        String[] rr = saved.getR2r().split(",");
        // At 75 bpm, beats are 800 ms apart, so 150 s gives about 187 intervals. The range of 170
        // to 200 allows for where the recording starts and ends.
        assertTrue(rr.length > 170 && rr.length < 200);
        assertTrue(uploaded.get("RawData"), uploaded.get("RawData").contains("\"LeadData\":\"") && uploaded.get("RawData").contains("\"ProdMACAddr\":\"01:23:45:67:89:AB\""));

        // Eight seconds on, the analysis comes down and shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The main looper's clock was moved on 8 s just above. That lets the delayed analysis run,
        // after which the result panel must become visible.
        waitUntil(() -> ecg.findViewById(R.id.sv_index_result).getVisibility() == View.VISIBLE);
        ECGMeasCompositeIndexDataEntity composite = new ECGMeasCompositeIndexDataSource(app()).getMeasCompositeIndexDataByIndexID(saved.getServerId());
        // The analysed heart rate must lie within 2 of the box's 75 bpm.
        assertEquals(75, composite.getHeartRate(), 2);
        List<String> shown = texts(ecg);
        assertTrue(shown.toString(), shown.contains(String.valueOf(Math.round(composite.getHeartRate()))));
        assertTrue(shown.toString(), shown.contains(ecg.getString(R.string.ecg_mindFitness)));

        // A second measurement uploads its own samples only.
        streaming.interrupt();
        // The first box's thread was interrupted just above, before a new box at the same address
        // connects.
        EcgBoxPeripheral again = new EcgBoxPeripheral("01:23:45:67:89:AB", 75);
        connect(ecg, again);
        stream(again, 175, 100);
        waitUntil(() -> EcgFamily.data(account).records.size() == 2);
        // Both RawData strings are split on commas. The second count must be within a twentieth of
        // the first: 4000 parts allows 3800 to 4200. A second upload that also carried the first
        // measurement's samples would be about twice as long.
        int first = uploaded.get("RawData").split(",").length;
        int second = EcgFamily.data(account).records.get(1).get("RawData").split(",").length;
        assertEquals(first, second, first / 20);
    }

    /** Beats about ms apart for about seconds, the interval swinging by swing ms with a breath of period s. */
    private static String intervals(int ms, int swing, double period, int seconds) {
        // Each interval is ms plus swing times the sine of the elapsed time over period, rounded.
        // Time then advances by that interval. For intervals(1000, 50, 4, 150), the first value is
        // 1000 at t = 0; at t = 1 s, sin(π/2) = 1 gives 1050.
        StringBuilder sb = new StringBuilder();
        double t = 0;
        // Stops once elapsed time reaches seconds, so the last interval can run past it.
        while (t < seconds) {
            long rr = Math.round(ms + swing * Math.sin(2 * Math.PI * t / period));
            sb.append(sb.length() == 0 ? "" : ",").append(rr);
            t += rr / 1000.0;
        }
        return sb.toString();
    }

    /** A recording the member made on another device, days ago, now on the server. */
    private EcgFamily.Row recordedElsewhere(int daysAgo, int ms) {
        // An index record as the server stores it: type 6, like measured(); 150 s of intervals
        // swinging 30 ms with a 4 s breath; a MAC other than the box's; and the same memo JSON the
        // app writes.
        Map<String, String> fields = new HashMap<>();
        fields.put("Type", "6");
        fields.put("R2r", intervals(ms, 30, 4, 150));
        fields.put("MacAddress", "0123456789CD");
        fields.put("Memo", "{\"productType\":\"Wowgo\",\"ItemType\":\"HRVIndex\"}");
        // Nanoseconds are dropped so the time has whole seconds, like the app's yyyy.MM.dd
        // HH:mm:ss times.
        return EcgFamily.addIndexRecord(server.store(), account, LocalDateTime.now().minusDays(daysAgo).withNano(0), fields);
    }

    /**
     * One recording from elsewhere is downloaded on the first history visit. A second recording
     * arrives by the version sync on the next visit. The newest row's detail then shares a PNG of
     * the result through the file provider.
     */
    @Test
    public void indexHistoryDownloadsSyncsAndOpensTheDetailToShare() {
        Activity ecg = openEcg();
        EcgFamily.Row older = recordedElsewhere(3, 1000);
        ecg.findViewById(R.id.ivList).performClick();
        Activity history = next(ecg);
        assertEquals(IndexHistoryActivity.class, history.getClass());
        ListView list = history.findViewById(R.id.lv_index_history);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // The first download went by date and kept the server's versions.
        assertEquals(String.valueOf(EcgFamily.data(account).recordVersion), new ECGIndexRecordVersionDataSource(app()).getLastVersions());
        assertEquals(String.valueOf(EcgFamily.data(account).analysisVersion), new ECGIndexResultVersionDataSource(app()).getLastVersions());

        // A newer recording: the next visit syncs it by version, results and composite row too.
        EcgFamily.Row newer = recordedElsewhere(1, 750);
        // Going back and opening the list again makes a fresh history screen, which runs the sync.
        history.findViewById(R.id.rl_btnback).performClick();
        Activity back = next(history);
        back.findViewById(R.id.ivList).performClick();
        Activity again = next(back);
        ListView list2 = again.findViewById(R.id.lv_index_history);
        waitUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
        // The newer recording has beats 750 ms apart: 60000 / 750 = 80 bpm, within 1.
        assertEquals(80, new ECGMeasCompositeIndexDataSource(app()).getMeasCompositeIndexDataByIndexID(newer.id).getHeartRate(), 1);
        // The version sync also brings that record's six index results.
        assertEquals(6, new ECGIndexResultDataSource(app()).getIndexResultDataByIndexID(newer.id).size());

        // The newest row opens its detail, which shares an image of the result.
        list2.layout(0, 0, 480, 1600);
        // A ListView has no child views until it is laid out and populated. Without the layout
        // call and this one, getChildAt(0) would be null.
        shadowOf(list2).populateItems();
        list2.performItemClick(list2.getChildAt(0), 0, 0);
        Activity detail = next(again);
        assertEquals(IndexDetailRecordActivity.class, detail.getClass());
        assertTrue(texts(detail).toString(), texts(detail).contains(detail.getString(R.string.ecg_sleepDeepness)));
        // Registers an activity answering ACTION_CHOOSER, so the share tap has a target. The test
        // then reads the image Uri from the intent wrapped inside the chooser.
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.ShareActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(sharer, filter);
        detail.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is handed out through the app's file provider, and the PNG must exist,
        // non-empty, under shareimages in the files dir.
        assertEquals("tw.com.lanleto.fileprovider", image.getAuthority());
        assertTrue(new File(app().getFilesDir(), "shareimages/ECG_Index_Result.png").length() > 0);
    }

    /**
     * Checks that a failure at the very end of the first history download still reaches the member
     * as the cert_error dialog.
     */
    @Test
    public void indexHistoryFirstDownloadReportsARefusedResultVersion() {
        Activity ecg = openEcg();
        recordedElsewhere(1, 800);
        ecg.findViewById(R.id.ivList).performClick();
        Activity history = next(ecg);
        // The first download runs up to its last step, the index-result version, which the server then refuses.
        IntentFilter lastStep = new IntentFilter("WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromHistory");
        lastStep.addCategory(Intent.CATEGORY_DEFAULT);
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                account.password = "changed";
            }
        }, lastStep, Context.RECEIVER_NOT_EXPORTED);
        // The refusal must show as an alert dialog whose tvMessage is the cert_error string.
        String refused = history.getString(R.string.cert_error);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && refused.equals(text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tvMessage)));
    }

    @Test
    public void indexRowOpensItsExplanationAndTheHelpPageShowsTheNumbersMeaning() {
        Activity ecg = openEcg();
        recordedElsewhere(1, 800);
        ecg.findViewById(R.id.ivList).performClick();
        Activity history = next(ecg);
        // Visiting history first downloads the recording, so the screen reached by the back button
        // has index results to list.
        waitUntil(() -> ((ListView) history.findViewById(R.id.lv_index_history)).getAdapter() != null);
        history.findViewById(R.id.rl_btnback).performClick();
        Activity six = next(history);
        LinearLayout results = six.findViewById(R.id.ll_index_result);
        View row = null;
        // The row is found by its title text. If no title matches, row stays null and performClick
        // throws.
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView title = results.getChildAt(i).findViewById(R.id.tv_ecg_index_title);
            if (title != null && six.getString(R.string.ecg_mindFitness).equals(title.getText().toString())) {
                row = results.getChildAt(i).findViewById(R.id.rl_ecg_index_result_content);
            }
        }
        row.performClick();
        Activity explained = next(six);
        View panel = explained.findViewById(R.id.ecg_name_intro);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(explained.getString(R.string.ecg_mindFitness_intro), ((TextView) panel.findViewById(R.id.ecgContent)).getText().toString());
        panel.findViewById(R.id.close_icon).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        // The help icon opens HeartRhythmNumberMeansActivity, which loads a packaged HTML page
        // into its WebView.
        explained.findViewById(R.id.iv_number_mean).performClick();
        Activity help = next(explained);
        assertEquals(HeartRhythmNumberMeansActivity.class, help.getClass());
        String url = shadowOf((WebView) help.findViewById(R.id.wv_tips)).getLastLoadedUrl();
        assertEquals("file:///android_asset/ecg_number_means/number_mean_w640.html", url);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Returns null when the dialog has no view with that id, for example a dialog with another
     * layout. waitUntil conditions that call equals on it then read false instead of throwing.
     */
    private static String text(Dialog d, int id) {
        TextView view = d.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void breathingSettingsArePickedShownAndKept() {
        Activity ecg = openEcg();
        ecg.findViewById(R.id.btnTabBreathingTraining).performClick();
        ecg.findViewById(R.id.ecg_bt_btn_setting).performClick();
        View panel = ecg.findViewById(R.id.view_bt_setting);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((NumberPicker) panel.findViewById(R.id.number_picker_inhale)).setValue(4);
        ((NumberPicker) panel.findViewById(R.id.number_picker_aspirate)).setValue(6);
        ((NumberPicker) panel.findViewById(R.id.number_picker_times)).setValue(2);
        ((NumberPicker) panel.findViewById(R.id.number_picker_bgm)).setValue(2);
        ((NumberPicker) panel.findViewById(R.id.number_picker_beep)).setValue(3);
        // Finishing hides the panel and writes the picked values into the summary texts.
        panel.findViewById(R.id.tv_finish).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("Inhale 4 s, exhale 6 s", text(ecg, R.id.tv_bt_setting_sec));
        // A times picker value of 2 is shown as 12 cycles. Twelve cycles of 4 + 6 = 10 s is 120 s,
        // shown as 2 min 0 s. The music and beep texts show one less than their picker values: 2
        // shows music 1, and 3 shows beep 2.
        assertEquals("12 cycles", text(ecg, R.id.tv_bt_total_cycle));
        assertEquals("Takes 2 min 0 s", text(ecg, R.id.tv_bt_total_times));
        assertEquals("Music: 1, beep: 2", text(ecg, R.id.tv_bt_setting_sound));
        // Without a connected box the start shows the no-connection panel.
        ecg.findViewById(R.id.btn_bt_btn_start).performClick();
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.rl_bt_no_connection).getVisibility());

        // The next visit starts from the kept settings.
        Activity later = Robolectric.buildActivity(HeartRhythmNewActivity.class).setup().get();
        // A new HeartRhythmNewActivity reads the kept settings, both in the summary text and in
        // the pickers' values.
        later.findViewById(R.id.btnTabBreathingTraining).performClick();
        assertEquals("Takes 2 min 0 s", text(later, R.id.tv_bt_total_times));
        later.findViewById(R.id.ecg_bt_btn_setting).performClick();
        assertEquals(4, ((NumberPicker) later.findViewById(R.id.number_picker_inhale)).getValue());
        assertEquals(2, ((NumberPicker) later.findViewById(R.id.number_picker_times)).getValue());
    }

    @Test
    public void breathingSessionWithTheBoxIsSavedScoredAndItsTrendShown() throws Exception {
        // The member's kept settings: 1 s in, 1 s out, two cycles, music 1 and beep 2.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("PREF_ECG_INHALE_SEC", 1).putInt("PREF_ECG_ASPIRATE_SEC", 1)
                .putInt("PREF_ECG_CYCLES", 2).putInt("PREF_ECG_HOLD_BGM", 2).putInt("PREF_ECG_HOLD_BEEP", 3).apply();
        // The preferences set just above, 1 s in, 1 s out, two cycles, music 2 and beep 3, show as
        // music 1 and beep 2 in the app. The media info provider gives every source a 60 s length,
        // so the music player can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity ecg = openEcg();
        ecg.findViewById(R.id.btnTabBreathingTraining).performClick();
        // Choosing the woman partner is what makes the session frames woman_ drawables.
        ecg.findViewById(R.id.iv_ecg_woman).performClick();
        EcgBoxPeripheral box = new EcgBoxPeripheral("01:23:45:67:89:AB", 70);
        connect(ecg, box);
        ecg.findViewById(R.id.btn_bt_btn_start).performClick();
        // The start intent is only peeked, so it can be handed back with the session's result
        // through receiveResult.
        Intent started = shadowOf(ecg).peekNextStartedActivity();
        Activity session = next(ecg);
        assertEquals(BreathingTrainingNewActivity.class, session.getClass());
        // 30 s of ECG at real time covers the 10 s wait and two 2 s breathing cycles.
        stream(box, 30, 1);

        // After the 10 s wait the partner's frames play with the music and the beeps.
        waitUntil(() -> session.findViewById(R.id.rl_training_start).getVisibility() == View.VISIBLE);
        // The heart-rate text leaves its "--" placeholder once ECG arrives.
        waitUntil(() -> !"--".equals(text(session, R.id.textView_heart_rate)));
        ImageView frame = session.findViewById(R.id.iv_anim_circle);
        String frameName = app().getResources().getResourceEntryName(shadowOf(frame.getDrawable()).getCreatedFromResId());
        assertTrue(frameName, frameName.startsWith("woman_"));
        // soundPool and breathBGM1 are private fields, read through reflection to check that the
        // inhale sound played and that the music is playing.
        Field pool = BreathingTrainingNewActivity.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(session)).wasResourcePlayed(R.raw.suck2));
        Field music = BreathingTrainingNewActivity.class.getDeclaredField("breathBGM1");
        music.setAccessible(true);
        assertTrue(((MediaPlayer) music.get(session)).isPlaying());

        // Done: saved, uploaded, and the server's score shown.
        waitUntil(() -> session.findViewById(R.id.rl_training_complete).getVisibility() == View.VISIBLE);
        // "- -" is the score's placeholder until the server's RSA score comes back.
        waitUntil(() -> !"- -".equals(text(session, R.id.textView_rsa_score)));
        EcgFamily.Row uploaded = EcgFamily.data(account).breaths.get(0);
        ECGBreathRecordDataEntity saved = new ECGBreathRecordDataSource(app()).getLastECGBreathRecordById();
        assertEquals(uploaded.id, saved.getServerId());
        assertEquals(uploaded.get("RSAScore"), text(session, R.id.textView_rsa_score));
        assertEquals(saved.getFullR2R(), uploaded.get("FullR2r"));
        assertTrue(uploaded.get("TrainingPlan"), uploaded.get("TrainingPlan").contains("\"CyclesTimes\":2"));
        assertTrue(saved.getFigureImg().length > 0);
        // The saved average heart rate must lie within 3 of the box's 70 bpm.
        assertEquals(70, saved.getAvgHr(), 3);

        // The heart-rate trend of the session.
        session.findViewById(R.id.btnTrainingHrTrend).performClick();
        // The trend button finishes the session with a result. Passing that result to ecg makes
        // ecg open BreathHeartRateTrendActivity.
        assertTrue(session.isFinishing());
        shadowOf(ecg).receiveResult(started, shadowOf(session).getResultCode(), shadowOf(session).getResultIntent());
        Activity trend = next(ecg);
        assertEquals(BreathHeartRateTrendActivity.class, trend.getClass());
        assertEquals(View.VISIBLE, trend.findViewById(R.id.hr_chart).getVisibility());
        assertEquals("Avg:" + saved.getAvgHr(), text(trend, R.id.textView_avg));
    }

    @Test
    public void breathCalendarDownloadsTheMonthsSessionsAndOpensAFigure() {
        Activity ecg = openEcg();
        Map<String, String> session = new HashMap<>();
        session.put("recordLevel", "3");
        session.put("trainingTime", "180");
        session.put("trainingPlan", "{\"InspiratoryTime\":4,\"ExhalationTime\":6,\"HoldTime\":0,\"CyclesTimes\":18}");
        session.put("avgHR", "68");
        session.put("maxHR", "76");
        session.put("minHR", "61");
        // 180 s of intervals around 880 ms, swinging 60 ms with a 10 s breath, matching the plan
        // of 4 s in and 6 s out.
        session.put("fullR2r", intervals(880, 60, 10, 180));
        session.put("macAddress", "0123456789CD");
        session.put("memo", "4,6,18,0.0");
        // Recorded at 00:05 today, so it always falls in the current month that the calendar asks
        // about.
        EcgFamily.Row kept = EcgFamily.addBreathRecord(server.store(), account, LocalDate.now().atTime(0, 5), session);

        ecg.findViewById(R.id.btnTabBreathingTraining).performClick();
        ecg.findViewById(R.id.ivList).performClick();
        Activity calendar = next(ecg);
        assertEquals(BreathTrainingCalendarActivity.class, calendar.getClass());
        // The server has one session this month: asked, the member downloads it.
        String ask = calendar.getString(R.string.ecg_heart_rhythm_history_sync_message, 1);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ask.equals(text(ShadowAlertDialog.getLatestAlertDialog(), R.id.tvMessage)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView sessions = calendar.findViewById(R.id.gvRecord);
        waitUntil(() -> sessions.getAdapter().getCount() == 1);
        // The grid adapter's items are the downloaded entities, so their server id, RSA score and
        // average can be compared directly.
        ECGBreathRecordDataEntity downloaded = (ECGBreathRecordDataEntity) sessions.getAdapter().getItem(0);
        assertEquals(kept.id, downloaded.getServerId());
        assertEquals(kept.get("RSAScore"), downloaded.getRSAScore());
        assertEquals(68, downloaded.getAvgHr());

        // Lays out and populates the grid so the cell views, and the RSA score text, exist before
        // the click.
        sessions.layout(0, 0, 480, 800);
        shadowOf(sessions).populateItems();
        assertTrue(texts(calendar).toString(), texts(calendar).contains("● RSA score : " + kept.get("RSAScore")));
        sessions.performItemClick(sessions.getChildAt(0), 0, 0);
        Activity figure = next(calendar);
        assertEquals(BreathTrainingDetailActivity.class, figure.getClass());
        assertTrue(((ImageView) figure.findViewById(R.id.iv_figure_img)).getDrawable() != null);
    }

    // ---- the rules the jobs rest on ----

    private static ECGIndexRecordDataEntity measured(String recordTime, String r2r) {
        // Builds a local index record with the default server id and update flag 1. Rows like this
        // are what getNotUploadECGIndexRecord returns, and the app uploads them once the ECG
        // screen opens.
        ECGIndexRecordDataEntity e = new ECGIndexRecordDataEntity();
        e.setRecordTime(recordTime);
        e.setType("6");
        e.setR2r(r2r);
        e.setMacAddress("0123456789AB");
        e.setStatus("A");
        e.setMemo("{\"productType\":\"Wowgo\",\"ItemType\":\"HRVIndex\"}");
        e.setServerId(ECGIndexRecordDataEntity.DEFAULT_SERVER_ID);
        e.setLastUpdate("");
        e.setUpdate(1);
        e.setSDT("");
        e.setEDT("");
        e.setTimeZone("GMT+00:00");
        e.setSmooth("");
        return e;
    }

    /**
     * Formats a time the way the app stores record times, to the second.
     */
    private static String at(LocalDateTime t) {
        return t.format(DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"));
    }

    /**
     * Four seeded recordings with known rhythms are uploaded and analysed. The test then checks
     * heart rate, mean RR, SDNN, the LF/HF balance, the irregular-beat flag, two index levels and
     * the message for a recording too short to analyse.
     */
    @Test
    public void sixIndicesFromKnownIntervals() {
        login();
        ECGIndexRecordDataSource local = new ECGIndexRecordDataSource(app());
        LocalDateTime now = LocalDateTime.now().withNano(0);
        // 1000 ms beats swinging by 50 ms with a 4 s breath (HF), or with a 10 s wave (LF); an
        // irregular one (every tenth beat early); one too short to analyse.
        String[] r2r = {intervals(1000, 50, 4, 150), intervals(1000, 50, 10, 150), null, intervals(1000, 50, 4, 10)};
        // Starts at 1000 ms and adds 149 more intervals. Every tenth is 600 ms (i = 10, 20, …
        // 140), which is 14 early beats.
        StringBuilder irregular = new StringBuilder("1000");
        for (int i = 1; i < 150; i++) {
            irregular.append(i % 10 == 0 ? ",600" : ",1000");
        }
        r2r[2] = irregular.toString();
        // Record i is 40 − 10i minutes old: 40, 30, 20 and 10 minutes. That makes the 10 s
        // recording the newest.
        for (int i = 0; i < r2r.length; i++) {
            local.insertECGIndexRecord(measured(at(now.minusMinutes(40 - 10 * i)), r2r[i]));
        }
        Activity ecg = openEcg();
        // Opening the ECG screen uploads the seeded rows, and the wait ends when none are left
        // unsent.
        waitUntil(() -> local.getNotUploadECGIndexRecord().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        int[] ids = new int[r2r.length];
        // Each server row is matched back to its seeded index by its R2r text. All four strings
        // differ, so each index gets one id.
        for (EcgFamily.Row row : EcgFamily.data(account).records) {
            ids[Arrays.asList(r2r).indexOf(row.get("R2r"))] = row.id;
        }
        ECGMeasCompositeIndexDataSource composites = new ECGMeasCompositeIndexDataSource(app());
        waitUntil(() -> composites.getMeasCompositeIndexDataByIndexID(ids[2]) != null);

        ECGMeasCompositeIndexDataEntity hf = composites.getMeasCompositeIndexDataByIndexID(ids[0]);
        ECGMeasCompositeIndexDataEntity lf = composites.getMeasCompositeIndexDataByIndexID(ids[1]);
        ECGMeasCompositeIndexDataEntity ihb = composites.getMeasCompositeIndexDataByIndexID(ids[2]);
        // The sine's mean is 1000 ms, so the heart rate is 60 bpm.
        assertEquals(60, hf.getHeartRate(), 0.2);
        assertEquals(1000, hf.getMeanRR(), 2);
        // The SDNN of a sine of amplitude 50 is 50 / √2 ≈ 35.4 ms.
        assertEquals(50 / Math.sqrt(2), hf.getSdnn(), 1.5);
        assertEquals(10, hf.getRRSpread(), 0.3);
        assertEquals("0", hf.getIhb());
        // A 4 s breath is 0.25 Hz, in the HF band. A 10 s wave is 0.1 Hz, in the LF band. So the
        // first recording's LF share is low and the second's high.
        assertTrue(hf.getLFHF() < 0.2 && hf.getLFPercent() < 20);
        assertTrue(lf.getLFHF() > 5 && lf.getLFPercent() > 80);
        assertEquals("1", ihb.getIhb());
        // Cumulative stress (7) follows LF%, sleep depth (12) the HF share, with their levels.
        ECGIndexResultDataSource results = new ECGIndexResultDataSource(app());
        // Index result 7 of the LF recording must be higher than that of the HF recording.
        assertTrue(results.getIndexResultDataByIndexID(ids[1]).get(7).getIndexValue() > results.getIndexResultDataByIndexID(ids[0]).get(7).getIndexValue());
        // Index 12's level names as the server sends them, in Chinese, compared as stored.
        assertEquals("很深", results.getIndexResultDataByIndexID(ids[0]).get(12).getIndexName());
        assertEquals("很淺", results.getIndexResultDataByIndexID(ids[1]).get(12).getIndexName());
        // The newest recording was too short to analyse: the panel says so.
        assertEquals(null, composites.getMeasCompositeIndexDataByIndexID(ids[3]));
        assertEquals(ecg.getString(R.string.ecg_index_analysis_error), text(ecg, R.id.tv_index_measure));

        // Shown in the member's language: the level sent in Chinese appears as its English text.
        local.deleteECGIndexRecordByServerId(ids[3]);
        local.deleteECGIndexRecordByServerId(ids[2]);
        Activity again = Robolectric.buildActivity(HeartRhythmNewActivity.class).setup().get();
        List<String> texts = texts(again);
        assertEquals(texts.toString(), again.getString(R.string.ecg_sleepDeepness_5), texts.get(texts.indexOf(again.getString(R.string.ecg_sleepDeepness)) + 1));
    }

    /**
     * Two unsent breathing sessions with the same intervals differ only in their training plan.
     * The server scores the planned one 60 and the one with an empty plan 0.
     */
    @Test
    public void breathingScoreComesFromTheIntervalsOverThePlansBreath() {
        login();
        // Breaths of 20 s (8 in, 12 out): ten 1000 ms beats, then ten of about 909 ms: 60 to 66 bpm.
        StringBuilder rr = new StringBuilder();
        // Six groups of 20 intervals, 120 in all: ten of 1000 ms (60 bpm), nine of 909 ms (about
        // 66 bpm) and one of 919 ms.
        for (int cycle = 0; cycle < 6; cycle++) {
            for (int i = 0; i < 20; i++) {
                rr.append(rr.length() == 0 ? "" : ",").append(i < 10 ? 1000 : i < 19 ? 909 : 919);
            }
        }
        ECGBreathRecordDataSource local = new ECGBreathRecordDataSource(app());
        // The planned session is inserted first and is 10 minutes old. The unplanned one is
        // inserted second and is 5 minutes old.
        for (String plan : new String[] {"{\"InspiratoryTime\":8,\"ExhalationTime\":12,\"HoldTime\":0.0,\"CyclesTimes\":6}", ""}) {
            ECGBreathRecordDataEntity e = new ECGBreathRecordDataEntity();
            e.setLevel(3);
            e.setTrainingTime(120);
            e.setHrDetail("60,62,66,63");
            e.setAvgHr(62);
            e.setMaxHr(66);
            e.setMinHr(60);
            e.setMacAddress("0123456789AB");
            e.setMemo("8,12,6,0.0");
            e.setRecordTime(at(LocalDateTime.now().minusMinutes(plan.isEmpty() ? 5 : 10)));
            e.setServerId(ECGBreathRecordDataEntity.DEFAULT_SERVER_ID);
            e.setUpdate(1);
            e.setTrainingPlan(plan);
            e.setFullR2R(rr.toString());
            e.setRSAScore("");
            local.insertECGBreathRecord(e);
        }
        openEcg();
        waitUntil(() -> local.getNotUploadECGBreathRecord().isEmpty());
        List<EcgFamily.Row> kept = EcgFamily.data(account).breaths;
        assertEquals(2, kept.size());
        // The server's order is not assumed; the planned row is told apart by its non-empty
        // TrainingPlan.
        EcgFamily.Row planned = kept.get(0).get("TrainingPlan").isEmpty() ? kept.get(1) : kept.get(0);
        EcgFamily.Row unplanned = planned == kept.get(0) ? kept.get(1) : kept.get(0);
        assertEquals(rr.toString(), planned.get("FullR2r"));
        assertEquals("62", planned.get("AvgHR"));
        assertEquals("60", planned.get("RSAScore"));
        assertEquals("0", unplanned.get("RSAScore"));
        // The planned session was inserted first, so its local id is one below the last one. Its
        // local RSA score must have been updated to the server's 60.
        assertEquals("60", local.getECGBreathRecordByRecordId(local.getLastECGBreathRecordById().getId() - 1).getRSAScore());
    }

    /**
     * History sync by version: a server-side deletion removes the local row, a new row arrives,
     * and a row changed without a new version is not downloaded again.
     */
    @Test
    public void indexRecordsSyncByVersionWithAdditionsAndDeletions() {
        login();
        EcgFamily.Row first = recordedElsewhere(3, 900);
        EcgFamily.Row second = recordedElsewhere(2, 950);
        Activity ecg = openEcg();
        ecg.findViewById(R.id.ivList).performClick();
        Activity history = next(ecg);
        ListView list = history.findViewById(R.id.lv_index_history);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ECGIndexRecordVersionDataSource versions = new ECGIndexRecordVersionDataSource(app());
        // After two additions on the server, the kept record version is 2.
        assertEquals("2", versions.getLastVersions());

        // On the server the first is deleted and a third arrives; only what changed comes down.
        EcgFamily.Data data = EcgFamily.data(account);
        // The deletion takes a new version, 3, and the third recording takes 4. That is why the
        // wait below looks for "4".
        first.status = "D";
        first.version = ++data.recordVersion;
        EcgFamily.Row third = recordedElsewhere(1, 1000);
        // Changes the second row's R2r without a new version. No local row may then hold
        // "tampered".
        second.fields.put("R2r", "tampered");
        history.findViewById(R.id.rl_btnback).performClick();
        Activity back = next(history);
        back.findViewById(R.id.ivList).performClick();
        Activity again = next(back);
        ListView list2 = again.findViewById(R.id.lv_index_history);
        waitUntil(() -> "4".equals(versions.getLastVersions()) && list2.getAdapter() != null && list2.getAdapter().getCount() == 2);
        ECGIndexRecordDataSource local = new ECGIndexRecordDataSource(app());
        assertEquals(false, local.checkServerExists(first.id));
        assertTrue(local.checkServerExists(third.id));
        for (ECGIndexRecordDataEntity e : local.getAllECGIndexRecord()) {
            assertTrue(!"tampered".equals(e.getR2r()));
        }
        assertEquals(String.valueOf(data.analysisVersion), new ECGIndexResultVersionDataSource(app()).getLastVersions());
        assertEquals(6, new ECGIndexResultDataSource(app()).getIndexResultDataByIndexID(third.id).size());
    }

    @Test
    public void weeksAchievedRateCountsThisWeeksMeasurementsAgainstTheTarget() {
        login();
        DatabaseHelper db = DatabaseProvider.getInstance().getDatabaseHelper();
        // The weekly target for reminder setting "4" is 4 measurements.
        db.addOrUpdateReminderSetting("4", 4, 0);
        Calendar week = Calendar.getInstance();
        // firstDay is midnight at the start of this week, by the default locale's first day of
        // week.
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        LocalDateTime firstDay = LocalDate.of(week.get(Calendar.YEAR), week.get(Calendar.MONTH) + 1, week.get(Calendar.DAY_OF_MONTH)).atStartOfDay();
        ECGIndexRecordDataSource local = new ECGIndexRecordDataSource(app());
        // Of the three rows, the one a second before the week starts belongs to last week. The
        // rows at the week's start and on its last day at 23:59 count: 2 of 4 is 50.0%.
        local.insertECGIndexRecord(measured(at(firstDay), "1000"));
        local.insertECGIndexRecord(measured(at(firstDay.minusSeconds(1)), "1000"));
        local.insertECGIndexRecord(measured(at(firstDay.plusDays(6).withHour(23).withMinute(59)), "1000"));
        ActivityController<HeartRhythmNewActivity> screen = Robolectric.buildActivity(HeartRhythmNewActivity.class).setup();
        String label = screen.get().getString(R.string.week_achieved) + ": ";
        assertEquals(label + "50.0%", text(screen.get(), R.id.textView_reachedRate));

        // Three more this week make 5 of a target of 4, which is shown as 100.0%, not 125.0%.
        for (int i = 0; i < 3; i++) {
            local.insertECGIndexRecord(measured(at(firstDay.plusDays(1).plusHours(i)), "1000"));
        }
        // Pausing and resuming the same screen makes it recompute the rate from the table.
        screen.pause().resume();
        assertEquals(label + "100.0%", text(screen.get(), R.id.textView_reachedRate));
        // With a target of 0, the rate shows 0.0% even though 5 measurements exist.
        db.addOrUpdateReminderSetting("4", 0, 0);
        screen.pause().resume();
        assertEquals(label + "0.0%", text(screen.get(), R.id.textView_reachedRate));
    }
}
