/*
 * Walks the wristband jobs through the band home with simulated LS bands. The jobs are pairing by
 * search, QR code or serial and unpairing, and syncing A2, B6 and M2 bands into the local database
 * and server families. They also cover analysing raw sleep, uploading the local backlog, drawing
 * charts from downloaded records, sending settings and alarms, forwarding phone notifications and
 * sharing. The private helpers either register a band on the server or connect one, then return
 * the home or band for the test to drive. band.settings and band.messages record what the app
 * wrote to the band, so tests clear them before waiting on a new send.
 */
package tw.CalneZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import band.LsBand;
import server.Account;
import server.BandSportFamily;
import server.HeartRateFamily;
import server.SleepFamily;
import server.WristbandFamily;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/** The wristband jobs, from the main page's wristband tile, with LS bands (A2, B6, M2). */
public class WristbandTest extends BandTest {

    @Test
    public void pairsA2BandFoundBySearch() {
        Account user = account("bander", "pass1234");
        // The band advertises under an A2 pedometer name with a colon MAC, and pairingMode is set
        // so the search can find it.
        LsBand band = new LsBand(app(), "C0:11:22:33:44:55", "0405A-PEDOMETER", "GSH Ltd", "0405A", "V1.2", "SN20240001");
        band.pairingMode = true;
        band.advertise();
        NewCalneZaRecord home = openBandHome(user);
        home.findViewById(R.id.bt_delete).performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        // The first row of the select dialog starts the search for bands.
        select.findViewById(R.id.RelativeLayout01).performClick();
        waitForDialog(R.string.discover_bt_devices);
        // Confirms the band shown in the discover dialog.
        clickPositive();
        waitUntil(() -> pairedBand() != null);
        // The search pairs the band as firmware A2, although it advertised V1.2.
        assertEquals("A2", pairedBand().getFirmwareVersion());
        assertEquals("C0:11:22:33:44:55", pairedBand().getMacAddress());
        assertEquals(1, WristbandFamily.bands(user).list.size());
        // The server keeps the A2 band's device id as the MAC bytes in reverse order:
        // C0:11:22:33:44:55 becomes 5544332211C0.
        assertEquals("5544332211C0", WristbandFamily.bands(user).list.get(0).deviceId);

        // Unpairing takes two confirmations, first the unbind question and then the delete dialog.
        home.findViewById(R.id.bt_delete).performClick();
        clickPositive(); // unbind
        waitForDialog(R.string.delete_bt_devices);
        clickPositive();
        waitUntil(() -> pairedBand() == null);
        // Unpairing also removes the band from the server list.
        assertTrue(WristbandFamily.bands(user).list.isEmpty());
    }

    /** An A2 band the member paired before (on the server): the home downloads it. */
    private static LsBand a2Band(Account user) {
        // The device id is the reversed MAC of 00:11:22:33:44:55, while the user key keeps the
        // bytes in order.
        WristbandFamily.Band key = new WristbandFamily.Band();
        key.deviceId = "554433221100";
        key.userKey = "001122334455";
        key.passwordForApp = 0x4D3C2B1AL;
        key.firmwareVersion = "A2";
        key.lastUpdated = "2024-01-02T03:04:05";
        WristbandFamily.bands(user).list.add(key);
        return new LsBand(app(), "00:11:22:33:44:55", "0405A-PEDOMETER", "GSH Ltd", "0405A", "V1.2", "SN20240001");
    }

    @Test
    public void syncsA2BandAndUploads() {
        Account user = account("syncer", "pass1234");
        LsBand band = a2Band(user);
        // The simulated band drops the link once its data has been read.
        band.disconnectAfterSync = true;
        // Two active hours yesterday, then four records with no activity from 23:00 to 06:00
        // today, whose last two values change.
        band.steps(at(-1, 9, 0), 1200, 300, 20, 80.5, 1100, 0, 0)
                .steps(at(-1, 10, 0), 800, 0, 10, 40, 600, 0, 0)
                .steps(at(-1, 23, 0), 0, 0, 0, 0, 0, 1, 1)
                .steps(at(-1, 23, 30), 0, 0, 0, 0, 0, 2, 2)
                .steps(at(0, 0, 10), 0, 0, 0, 0, 0, 2, 4)
                .steps(at(0, 6, 0), 0, 0, 0, 0, 0, 3, 6);
        band.advertise();
        NewCalneZaRecord home = openBandHome(user);
        waitUntil(() -> pairedBand() != null);
        assertEquals("A2", pairedBand().getFirmwareVersion());
        // The link button starts the sync for the downloaded band.
        home.findViewById(R.id.bt_link).performClick();
        waitUntil(() -> !SleepFamily.records(user).sleeps.isEmpty() && BandSportFamily.records(user).byTime.size() >= 2);
        SleepFamily.SleepRecord night = SleepFamily.records(user).sleeps.get(0);
        // The night runs from 23:00 to 06:00, 420 minutes, split 410 deep, 5 light and 5 awake.
        assertEquals(410, night.deepMinutes);
        assertEquals(5, night.lightMinutes);
        assertEquals(5, night.awakeMinutes);
        SportRecord[] hours = db().getAutoSportDataByDate(db().getLoginUserInfo().getUserId(), day(-1));
        // An hour's foot steps are walk plus run: 1200 + 300 = 1500.
        assertEquals(1500, hours[0].getfootsteps());
        // The server keys the 09:00 hour by its last second, 09:59:59.
        assertEquals(1500, BandSportFamily.records(user).byTime.get(day(-1) + " 09:59:59").footSteps);
        assertEquals(800, BandSportFamily.records(user).byTime.get(day(-1) + " 10:59:59").footSteps);
    }

    /** A B6/M2 band the member paired before by its MAC address. */
    private static LsBand macBand(Account user, String mac, String firmware) {
        WristbandFamily.Band key = new WristbandFamily.Band();
        // For these bands the device id is the colon-free MAC itself.
        key.deviceId = key.macAddress = mac;
        key.firmwareVersion = firmware;
        key.lastUpdated = "2024-01-02T03:04:05";
        WristbandFamily.bands(user).list.add(key);
        // The regex adds a colon after every pair but the last, so A0B1C2D3E4F5 becomes
        // A0:B1:C2:D3:E4:F5.
        return new LsBand(app(), mac.replaceAll("(..)(?!$)", "$1:"), "GSH_HR", "GSH Ltd", "M2", firmware, "SN20240002");
    }

    @Test
    public void syncsM2BandThroughService() {
        Account user = account("hrsyncer", "pass1234");
        LsBand band = macBand(user, "A0B1C2D3E4F5", "T0.1.5");
        // A report at 00:30 yesterday, two today at 01:00 and 02:00, rates from 08:00 today and a
        // night starting at 23:00 yesterday.
        band.steps(at(-1, 0, 30), 300, 0, 3, 10, 200, 0, 0)
                .steps(at(0, 1, 0), 500, 0, 5, 20, 400, 0, 0)
                .steps(at(0, 2, 0), 700, 100, 8, 30, 600, 0, 0)
                .heartRates(at(0, 8, 0), 70, 72, 75, 80)
                .sleep(at(-1, 23, 0), 10, 20, 5, 0, 0, 3);
        band.advertise();
        NewCalneZaRecord home = openBandHome(user);
        // The asserts need one heart-rate day, a raw sleep record and three hourly sport records
        // on the server.
        syncDone(band, () -> HeartRateFamily.records(user).byDay.size() == 1 && !SleepFamily.records(user).originals.isEmpty()
                && BandSportFamily.records(user).byTime.size() == 3);
        int userId = db().getLoginUserInfo().getUserId();
        assertEquals(300, BandSportFamily.records(user).byTime.get(day(-1) + " 00:59:59").footSteps);
        // Yesterday's single hour stays stored under its own day.
        assertEquals(1, db().getAutoSportDataByDate(userId, day(-1)).length); // the hour of midnight stays
        SportRecord[] hours = db().getAutoSportDataByDate(userId, day(0));
        assertEquals(2, hours.length);
        assertEquals(day(0) + " 02:59:59", hours[1].getRecordTime());
        // Today's second hour carries 700 walk plus 100 run steps.
        assertEquals(800, hours[1].getfootsteps());
        assertEquals(800, BandSportFamily.records(user).byTime.get(day(0) + " 02:59:59").footSteps);
        // Heart-rate days are keyed with dashes, and the four rates sit between -1 slots.
        assertTrue(HeartRateFamily.records(user).byDay.get(day(0).replace('/', '-')).hr.contains(",-1,70,72,75,80,-1,"));
        // The raw sleep values are stored as two-digit hex: 10, 20 and 5 become 0A, 14 and 05,
        // followed by 03 for the last value.
        assertEquals("0A14050000" + "03", SleepFamily.records(user).originals.get(0).originalSleeps);
        // The home shows the connected state and the 02:00 report's 600, 30 and 8 as reported, not
        // summed with the 01:00 report.
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList(
                app().getString(R.string.pedo_connected), "600", "30", "8")));
        // After the sync the app has sent a body for each of these eight commands.
        assertTrue(band.settings.keySet().containsAll(java.util.Arrays.asList(0x83, 0x84, 0x85, 0x86, 0x87, 0x89, 0x8A, 0x8B)));
    }

    /** n samples of one activity level, as the band's hex. */
    private static String samples(int n, int level) {
        // Each level becomes two upper-case hex digits, so samples(3, 60) is 3C3C3C.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", level));
        }
        return sb.toString();
    }

    @Test
    public void analysesRawSleepOnSleepPage() {
        Account user = account("sleeper", "pass1234");
        macBand(user, "A0B1C2D3E4F6", "T0.1.5");
        int userId = login(user);
        // A night from 20:00 two days ago (awake till 23:00, then asleep 8 h), and a sample of now.
        db().addOrUpdateA5SleepRecordTemp(new A5SleepRecord(userId, String.valueOf(at(-2, 20, 0)),
                samples(36, 60) + samples(48, 2) + samples(48, 20) + samples(12, 60), 0, 1));
        // A one-sample record from a minute ago makes the raw data reach the present, so the
        // analysis is not refused as stale.
        db().addOrUpdateA5SleepRecordTemp(new A5SleepRecord(userId, String.valueOf(System.currentTimeMillis() / 1000 - 60), "50", 0, 1));
        NewCalneZaRecord home = openBandHome(user);
        home.findViewById(R.id.sleepBtn).performClick();
        // The analysis runs when the sleep page opens. The wait ends when one temporary record is
        // left for flag 1 and one night is stored.
        waitUntil(() -> db().getA5SleepRecordTemp(userId, 1).length == 1
                && db().getSleepDataInTimeIntervalByUserId(userId, "", "", "", true).length == 1);
        SleepRecord[] nights = db().getSleepDataInTimeIntervalByUserId(userId, "", "", "", true);
        assertEquals(1, nights.length);
        // Samples are five minutes apart. 36 awake samples take the night from 20:00 to 23:00, and
        // 96 sleep samples (48 at level 2 and 48 at level 20) last eight hours, to 07:00.
        assertTrue(nights[0].getSleepStartTime().endsWith(" 23:00:00"));
        assertTrue(nights[0].getSleepEndTime().endsWith(" 07:00:00"));
        // Deep and light together cover the 480 minutes between 23:00 and 07:00.
        assertEquals(480, nights[0].getDeepMinutes() + nights[0].getLightMinutes());
    }

    @Test
    public void uploadsBacklogWithServerAnswers() {
        Account user = account("uploader", "pass1234");
        int userId = login(user);
        // The server already holds day -1 with id 77.
        HeartRateFamily.HeartRateRecord known = new HeartRateFamily.HeartRateRecord();
        known.serverId = 77;
        known.recordTime = day(-1).replace('/', '-');
        known.hr = slots(90, 60);
        known.lastUpdated = "2024-01-01 00:00:00";
        HeartRateFamily.records(user).byDay.put(known.recordTime, known);
        SleepFamily.SleepRecord night = new SleepFamily.SleepRecord();
        night.serverId = 88;
        night.startTime = day(-2).replace('/', '-') + " 23:00:00";
        SleepFamily.records(user).sleeps.add(night);
        // Day -1 is on the server already (5: exists), the id of day -2 is not (5: not found, added
        // again), day -3 is malformed (1: error, logged); the night is there already (3).
        db().addOrUpdateHeartRateRecord(new HeartRateRecord(userId, day(-1), slots(100, 66), 0, 1, day(-1) + " 10:00:00"));
        // Day -2 carries server id 555, which the server does not know, so the upload adds the day
        // again.
        db().addOrUpdateHeartRateRecord(new HeartRateRecord(userId, day(-2), slots(100, 67), 555, 1, day(-2) + " 10:00:00"));
        // Day -3 has a slot string of only two values, the malformed case.
        db().addOrUpdateHeartRateRecord(new HeartRateRecord(userId, day(-3), "70,72", 0, 1, day(-3) + " 10:00:00"));
        // A local night with the same start as the server night; the wait expects the server
        // night's deep minutes to become 250 from it.
        db().addOrUpdateSleepRecord(userId, day(-2) + " 23:00:00", day(-1) + " 07:00:00", 200, 250, 10, "[]");
        openBandHome(user);
        // The upload is over when the night is updated, both accepted days are on the server and
        // the error is logged.
        waitUntil(() -> night.deepMinutes == 250 && HeartRateFamily.records(user).byDay.size() == 2 && !logsOf(user).isEmpty());
        HeartRateRecord[] local = db().getHeartRateDataInTimeIntervalByUserId(userId, day(-3), day(-1));
        // The malformed day keeps server id 0.
        assertEquals(0, local[0].getServerId());
        // Day -2 takes the id the server gave when it was added again.
        assertEquals(HeartRateFamily.records(user).byDay.get(day(-2).replace('/', '-')).serverId, local[1].getServerId());
        assertEquals(77, local[2].getServerId());
        assertEquals("2019/01/01 00:00:00", local[2].getLastUpdate());
        // The failed day is logged with the server's return code.
        assertEquals("AddHeartRateRecord return 1(Exception)", logsOf(user).get(0).get("ErrMsg"));
        // The local night takes the server night's id.
        assertEquals(88, db().getSleepDataInTimeIntervalByUserId(userId, "", "", "", true)[0].getServerId());
    }

    /** Opens the chart of the home's current page and downloads what the server offers. */
    private static Activity chartWithDownload(NewCalneZaRecord home) {
        // The toast is reset so the wait below sees only the finish message.
        ShadowToast.reset();
        home.findViewById(R.id.ivChart).performClick();
        Activity chart = next(home);
        // The chart asks whether to download, and the positive button accepts.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickPositive();
        String done = app().getString(R.string.finish_download);
        waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        return chart;
    }

    /** The data the chart hands its page once the page has loaded (a WebView renders nothing here). */
    private static String pageData(Activity chart, int webViewId) {
        WebView view = chart.findViewById(webViewId);
        // The page-finished callback is run by hand; the chart answers by loading its data, which
        // is then the view's last loaded URL.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadedUrl());
        waitUntil(() -> true);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void chartsShowRecordsStoredByAnotherInstall() {
        Account user = account("charter", "pass1234");
        // These records exist only in the server families, so the charts can show them only after
        // the download.
        BandSportFamily.RingRecord hour = new BandSportFamily.RingRecord();
        hour.serverId = 501;
        hour.sportType = "420";
        hour.recordTime = day(0) + " 08:59:59";
        hour.footSteps = 1500;
        BandSportFamily.records(user).byTime.put(hour.recordTime, hour);
        SleepFamily.SleepRecord night = new SleepFamily.SleepRecord();
        night.serverId = 502;
        night.startTime = day(-1).replace('/', '-') + " 23:00:00";
        night.endTime = day(0).replace('/', '-') + " 06:30:00";
        night.deepMinutes = 200;
        night.lightMinutes = 180;
        night.awakeMinutes = 10;
        night.sleepRawData = "[{\"sleepTime\":\"" + night.startTime + "\",\"sleepLevel\":\"5\"},{\"sleepTime\":\""
                + night.endTime + "\",\"sleepLevel\":\"0\"}]";
        SleepFamily.records(user).sleeps.add(night);
        HeartRateFamily.HeartRateRecord rates = new HeartRateFamily.HeartRateRecord();
        rates.serverId = 503;
        rates.recordTime = day(0).replace('/', '-');
        rates.hr = slots(96, 70, 75);
        rates.lastUpdated = rates.recordTime + " 09:00:00";
        HeartRateFamily.records(user).byDay.put(rates.recordTime, rates);

        Activity chart = chartWithDownload(openBandHome(user));
        // The day chart lists hours as quoted values, with 1500 among zero hours.
        assertTrue(pageData(chart, R.id.wvCalneZaSportChart).contains("'0','1500','0'"));
        chart.findViewById(R.id.btnSportWeekMode).performClick();
        assertTrue(pageData(chart, R.id.wvCalneZaSportChart).contains("'1500'"));
        chart.findViewById(R.id.btnSportMonthMode).performClick();
        assertTrue(pageData(chart, R.id.wvCalneZaSportChart).contains("'1500'"));

        NewCalneZaRecord home = openBandHome(user);
        home.findViewById(R.id.sleepBtn).performClick();
        chart = chartWithDownload(home);
        // The sleep day chart shows 23:00 to 06:30 as 7.5 hours.
        assertTrue(pageData(chart, R.id.wvCalneZaSportChart).contains("[[0.0],[7.5]]"));
        chart.findViewById(R.id.btnSportWeekMode).performClick();
        // The week chart carries 200 / 60 = 3.333... hours.
        assertTrue(pageData(chart, R.id.wvCalneZaSportChart).contains("3.3333333"));

        home = openBandHome(user);
        home.findViewById(R.id.heartRateBtn).performClick();
        chart = chartWithDownload(home);
        // The day's slots put 70 and 75 between null slots.
        assertTrue(pageData(chart, R.id.wvCalneZaChart).contains("null,70,75,null"));
        chart.findViewById(R.id.btnMonthMode).performClick();
        // The month chart shows the day's mean: (70 + 75) / 2 = 72.5, shown as 73.
        assertTrue(pageData(chart, R.id.wvCalneZaChart).contains(",73,"));
    }

    /** The home with the member's M2 band connected and its settings sent. */
    private NewCalneZaRecord connectedM2(Account user, LsBand[] bandOut) {
        LsBand band = macBand(user, "A0B1C2D3E4F7", "T0.1.5");
        band.advertise();
        bandOut[0] = band;
        NewCalneZaRecord home = openBandHome(user);
        // The band counts as connected once the 0x8A and 0x84 bodies have reached it.
        waitUntil(() -> band.settings.containsKey(0x8A) && band.settings.containsKey(0x84));
        return home;
    }

    @Test
    public void bandSettingsAreUploadedAndSentToBand() {
        Account user = account("setter", "pass1234");
        LsBand[] band = new LsBand[1];
        NewCalneZaRecord home = connectedM2(user, band);
        home.findViewById(R.id.btnSet).performClick();
        Activity set = next(home);
        ((android.widget.EditText) set.findViewById(R.id.setStepinput)).setText("8000");
        ((android.widget.EditText) set.findViewById(R.id.editText_sleep_start)).setText("22");
        ((android.widget.EditText) set.findViewById(R.id.editText_sleep_end)).setText("7");
        set.findViewById(R.id.relativeLayout_WearingStyle).performClick();
        set.findViewById(R.id.relativeLayout_HeartRateEn).performClick();
        // Cleared so that only the sends caused by leaving the settings screen are seen.
        band[0].settings.clear();
        set.onBackPressed();
        waitUntil(set::isFinishing);
        assertEquals(8000L, ((Number) BandSportFamily.records(user).config.get("TargetFootSteps")).longValue());
        // The goal is stored both in the server config and in the local sport config.
        assertEquals(8000, db().getAutoSportConfigData(db().getLoginUserInfo().getUserId())[0].getTargetFootSteps());
        waitUntil(() -> band[0].settings.containsKey(0x87));
        // The 0x84 body ends with the goal big-endian: 0x1F40 is 8000.
        assertArrayEquals(new byte[]{1, 0, 0, 0x1F, 0x40}, band[0].settings.get(0x84));
        assertArrayEquals(new byte[]{1}, band[0].settings.get(0x86));
        assertArrayEquals(new byte[]{0}, band[0].settings.get(0x87));
        // The sleep start hour goes to the default preferences.
        assertEquals(22, android.preference.PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_SLEEP_START", 0));
    }

    @Test
    public void settingsTheStackRefusesAtFirstReachTheBandOnceItIsFree() {
        LsBand[] band = new LsBand[1];
        NewCalneZaRecord home = connectedM2(account("busyband", "pass1234"), band);
        home.findViewById(R.id.btnSet).performClick();
        Activity set = next(home);
        // The newest GATT of this device is the live link, and its write result is forced to busy
        // while the settings are sent.
        java.util.List<android.bluetooth.BluetoothGatt> gatts = shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("A0:B1:C2:D3:E4:F7")).getBluetoothGatts();
        org.robolectric.shadows.ShadowBluetoothGatt gatt = shadowOf(gatts.get(gatts.size() - 1));
        band[0].settings.clear();
        gatt.setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        set.onBackPressed();
        // A log line from the protocol handler shows a write was refused. The writes then succeed,
        // and all three bodies must still arrive.
        waitUntil(() -> !org.robolectric.shadows.ShadowLog.getLogsForTag("MonitoredProtocolHandler").isEmpty());
        gatt.setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.SUCCESS);
        waitUntil(() -> band[0].settings.containsKey(0x84) && band[0].settings.containsKey(0x86) && band[0].settings.containsKey(0x87));
    }

    @Test
    public void alarmIsStoredAndSentOnNextConnect() {
        Account user = account("waker", "pass1234");
        LsBand[] band = new LsBand[1];
        NewCalneZaRecord home = connectedM2(user, band);
        home.findViewById(R.id.btnSet).performClick();
        Activity set = next(home);
        // Alarm 3 is stored at 12:15 before the alarm list opens.
        db().updateAlarmClockSetting(new tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord(3, 0, 5, "1", 12, 15, 0));
        set.findViewById(R.id.relativeLayout_alarm).performClick();
        Activity alarms = next(set);
        // 12:15 shows as PM 12:15 on the twelve-hour list.
        assertEquals("PM 12:15", ((android.widget.TextView) alarms.findViewById(R.id.textView_alarm3_ampm)).getText() + " "
                + ((android.widget.TextView) alarms.findViewById(R.id.textView_alarm3_time)).getText());
        // Switches alarm 1 on, then opens it for editing at 07:30.
        alarms.findViewById(R.id.imageView_switch1).performClick();
        alarms.findViewById(R.id.relativeLayout_alarm1).performClick();
        Activity edit = next(alarms);
        ((com.landaNix.util.WheelView) edit.findViewById(R.id.hour)).setCurrentItem(7);
        ((com.landaNix.util.WheelView) edit.findViewById(R.id.mins)).setCurrentItem(30);
        edit.findViewById(R.id.relativeLayout_week).performClick();
        android.content.Intent asked = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity week = next(edit);
        for (int day : new int[]{R.id.RelativeLayout2, R.id.RelativeLayout4, R.id.RelativeLayout5, R.id.RelativeLayout6, R.id.RelativeLayout7}) {
            week.findViewById(day).performClick(); // every day was on: keep Monday and Wednesday
        }
        week.onBackPressed();
        shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, shadowOf(week).getResultIntent());
        edit.findViewById(R.id.btnTitle).performClick();
        // The chosen days are saved in the database when the edit screen is confirmed.
        assertEquals("1,3", db().getAlarmClockSetting(1).getClockWeeks());

        // The band goes away, and the wait also needs the receive service to stop before the band
        // returns.
        band[0].leave();
        waitUntil(() -> !band[0].isConnected() && runningService(tw.CalneZa.gsh417.BleStartDataReceiveHeartRateFixService.class) == null);
        band[0].settings.clear();
        band[0].advertise();
        // The link button reconnects, and the stored alarm goes out in the 0x8A body.
        home.findViewById(R.id.bt_link).performClick();
        waitUntil(() -> band[0].settings.containsKey(0x8A));
        byte[] clocks = band[0].settings.get(0x8A);
        // Bytes 3 and 4 carry the edited hour 7 and minute 30.
        assertArrayEquals(new byte[]{1, 7, 30, 0x05}, java.util.Arrays.copyOfRange(clocks, 2, 6));
    }

    private static android.service.notification.StatusBarNotification posted(String app, String title, String text) {
        // The ticker is the title and text joined by a colon, the form that the band message and
        // broadcast are checked against.
        android.app.Notification n = new android.app.Notification.Builder(app(), "chat").setTicker(title + ": " + text)
                .setContentTitle(title).setContentText(text).build();
        return new android.service.notification.StatusBarNotification(app, app, 1, null, 0, 0, n,
                android.os.Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** With both notification listeners on, the home with a new member's M2 band connected and told to show messages. */
    private NewCalneZaRecord listeningM2(String name, LsBand[] band) {
        // Both the app's listener and the BLE library's listener are marked enabled.
        android.provider.Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "tw.com.lanleto/tw.CalneZa.NotificationService:tw.com.lanleto/com.calrovia.ble.message.NotificationService");
        NewCalneZaRecord home = connectedM2(account(name, "pass1234"), band);
        waitUntil(() -> band[0].settings.containsKey(0x8B));
        return home;
    }

    @Test
    public void phoneNotificationsAreForwarded() {
        LsBand[] band = new LsBand[1];
        listeningM2("reader", band);
        assertEquals(1, band[0].settings.get(0x8B)[0]);
        // Each notification is posted to both listener services.
        NotificationService watcher = Robolectric.buildService(NotificationService.class).create().get();
        com.calrovia.ble.message.NotificationService bandListener =
                Robolectric.buildService(com.calrovia.ble.message.NotificationService.class).create().get();
        for (android.service.notification.StatusBarNotification sbn : new android.service.notification.StatusBarNotification[]{
                posted(NotificationService.LINE, "Amy", "lunch?"), posted("com.example.game", "Game", "new level")}) {
            watcher.onNotificationPosted(sbn);
            bandListener.onNotificationPosted(sbn);
        }
        // Both messages reach the band, the game's one too.
        waitUntil(() -> band[0].messages.size() == 2);
        assertTrue(new String(band[0].messages.get(0), java.nio.charset.StandardCharsets.UTF_8).contains("lunch?"));
        // Two seconds of main-looper time let any delayed broadcast go out.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        java.util.List<android.content.Intent> sent = new java.util.ArrayList<>();
        for (android.content.Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (NotificationService.SEND_MSG_BROADCAST.equals(i.getAction())) {
                sent.add(i);
            }
        }
        // Only the LINE notification is broadcast as SEND_MSG_BROADCAST; the game's is not.
        assertEquals(1, sent.size());
        assertEquals("Amy: lunch?", sent.get(0).getStringExtra("tickerText"));
    }

    @Test
    public void notificationsAreForwardedAfterBandReconnects() {
        LsBand[] band = new LsBand[1];
        NewCalneZaRecord home = listeningM2("rejoiner", band);
        home.onBackPressed(); // the member leaves the band home; the receive service keeps the band
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(home);
        band[0].leave(); // out of reach for a moment
        waitUntil(() -> !band[0].isConnected());
        band[0].settings.clear();
        band[0].advertise();
        waitUntil(() -> band[0].settings.containsKey(0x83)); // reconnected by the service
        // A notification from an unlisted chat app still reaches the band through the library's
        // listener.
        Robolectric.buildService(com.calrovia.ble.message.NotificationService.class).create().get()
                .onNotificationPosted(posted("com.example.chat", "Amy", "lunch?"));
        waitUntil(() -> band[0].messages.size() == 1);
    }

    @Test
    public void sharesScreenshotAndSendsSleepLog() {
        Account user = account("sharer", "pass1234");
        NewCalneZaRecord home = openBandHome(user);
        android.content.pm.ResolveInfo systemChooser = new android.content.pm.ResolveInfo();
        systemChooser.activityInfo = new android.content.pm.ActivityInfo();
        systemChooser.activityInfo.packageName = "android";
        systemChooser.activityInfo.name = "ChooserActivity";
        // A system chooser is registered so that the share's chooser intent resolves.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.content.Intent.ACTION_CHOOSER), systemChooser);
        home.findViewById(R.id.ivShare).performClick();
        android.content.Intent chooser = shadowOf(home).getNextStartedActivity();
        // The share intent is wrapped in the chooser's EXTRA_INTENT, with the screenshot as
        // EXTRA_STREAM.
        android.content.Intent share = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri shot = share.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("tw.com.lanleto.fileprovider", shot.getAuthority());
        // The screenshot is written under files/shareimages and must not be empty.
        assertTrue(new java.io.File(app().getFilesDir(), "shareimages/CalneZa_Record.png").length() > 0);
        // Five taps on this view send the sleep log.
        for (int tap = 0; tap < 5; tap++) {
            home.findViewById(R.id.BtTexV).performClick();
        }
        waitUntil(() -> !logsOf(user).isEmpty());
        // The upload's folder path ends in sleepLog.
        assertEquals("sleepLog", logsOf(user).get(0).get("FolderPath").replaceAll(".*/", ""));
        String done = app().getString(R.string.bug_upload_success);
        // The success text may appear on the home or in a dialog's message view.
        waitUntil(() -> texts(home).contains(done) || ShadowDialog.getLatestDialog() != null
                && done.equals(((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString()));
    }

    @Test
    public void homeShowsSportSleepAndHeartRatePages() {
        Account user = account("viewer", "pass1234");
        // A server sport config with a 10000-step goal and the remind fields zeroed.
        java.util.Map<String, Object> config = new java.util.LinkedHashMap<>();
        config.put("TargetFootSteps", 10000);
        config.put("RemindInterval", 0);
        for (String key : new String[]{"RemindStartTime", "RemindEndTime", "RemindLED", "RemindShock", "SuccessiveMeasure"}) {
            config.put(key, "0");
        }
        BandSportFamily.records(user).config = config;
        int userId = login(user);
        // Today's 08:00 hour with 2500 steps; 1800, 120 and 30 from the same record are shown too.
        db().addSportRecord(new SportRecord(userId, "420", "Smart band", null, 120, 30, day(0) + " 08:59:59", "1800", 2500, "Y",
                null, null, null, null, null, null, null, null, null, 9001, 0));
        // A night from 23:00 to 06:30 with 180, 200 and 10 minutes.
        db().addOrUpdateSleepRecord(userId, day(-1) + " 23:00:00", day(0) + " 06:30:00", 180, 200, 10, "[]");
        db().addOrUpdateHeartRateRecord(new HeartRateRecord(userId, day(0), slots(96, 70, 80), 9002, 0, day(0) + " 09:00:00"));
        NewCalneZaRecord home = openBandHome(user);
        String target = app().getString(R.string.target) + ":10000" + app().getString(R.string.step);
        waitUntil(() -> texts(home).contains(target));
        // 2500 of 10000 steps gives a reaching rate of 25.0%.
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList("2500", "1800", "120", "30",
                app().getString(R.string.reaching_rate) + ":25.0%")));
        home.findViewById(R.id.sleepBtn).performClick();
        // 180 plus 200 minutes is 380, shown as 6h20m; the parts show as 3h0m, 3h20m and 10m.
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList("6h20m", "3h0m", "3h20m", "10m", "23:00", "06:30")));
        home.findViewById(R.id.heartRateBtn).performClick();
        // The heart-rate page shows the highest 80, the mean 75 and the lowest 70 of the day's two
        // rates.
        assertTrue(texts(home).toString(), texts(home).containsAll(java.util.Arrays.asList("80", "75", "70")));
    }

    @Test
    public void pairsByQrAndBySerialAndUnpairs() {
        Account user = account("qrpairer", "pass1234");
        NewCalneZaRecord home = openBandHome(user);
        scanQr(home, "A0B1C2D3E4F8,A853");
        waitUntil(() -> pairedBand() != null);
        assertEquals("A0B1C2D3E4F8", pairedBand().getMacAddress());
        // Scanning stores the firmware on the server entry.
        assertEquals("A853", WristbandFamily.bands(user).list.get(0).firmwareVersion);
        // Alarm 1 is switched on before unpairing.
        db().updateAlarmClockSetting(new tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord(1, 1, 30, "1", 6, 0, 0));

        home.findViewById(R.id.bt_delete).performClick();
        clickPositive(); // unbind
        waitForDialog(R.string.delete_bt_devices);
        clickPositive(); // save the band's QR code, then delete it
        waitUntil(() -> pairedBand() == null);
        assertTrue(WristbandFamily.bands(user).list.isEmpty());
        assertEquals(0, db().getAlarmClockSetting(1).getClockIsOpen()); // the band's settings go with it

        // The serial is added to the server catalogue with its MAC and firmware, so the typed
        // serial can pair.
        WristbandFamily.catalogue(server.store()).add("GSH0123456789ABC", "B0B1C2D3E4F9", "T0.2.0");
        home.findViewById(R.id.bt_delete).performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) select.findViewById(R.id.et_sn)).setText("GSH0123456789ABC");
        select.findViewById(R.id.sendSN).performClick();
        waitUntil(() -> pairedBand() != null);
        assertEquals("B0B1C2D3E4F9", pairedBand().getMacAddress());
        assertEquals("T0.2.0", pairedBand().getFirmwareVersion());
        // The serial is kept on the server entry.
        assertEquals("GSH0123456789ABC", WristbandFamily.bands(user).list.get(0).deviceSN);
    }
}
