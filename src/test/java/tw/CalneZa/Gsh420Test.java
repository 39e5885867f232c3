/*
 * Drives the GSH420 band end to end under Robolectric. A simulated Gsh420Band is primed with
 * steps, heart rates and sleep, or is made to send a request. The app's screens are then clicked
 * through. Each test then checks what reached the local database, the server families and the
 * band. band.settings holds the last body sent for each command key, with alarm slots keyed as
 * command times 16 plus slot. Tests remove or clear a key before waiting on a fresh send, and
 * every assert comes after a waitUntil on the condition that marks the async work done.
 */
package tw.CalneZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

import tw.com.lanleto.R;

import band.Gsh420Band;
import server.Account;
import server.BandSportFamily;
import server.HeartRateFamily;
import server.SleepFamily;
import server.WristbandFamily;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/** The GSH420 band, its screen, service and settings. */
public class Gsh420Test extends BandTest {

    @Test
    public void syncsStepsHeartRatesAndSleep() {
        Account user = account("gshsyncer", "pass1234");
        user.birthday = "1980-05-05";
        // The colon MAC is paired below in its 12-digit QR form C7C8C9CACBCC, and the name GSH420R
        // matches the model part of that code.
        Gsh420Band band = new Gsh420Band(app(), "C7:C8:C9:CA:CB:CC", "GSH420R");
        band.advertise();
        // The band's record methods take the date without slashes, so today's date is reduced to
        // its digits.
        String today = day(0).replace("/", "");
        // Hour 1 has 300 steps and hour 2 has 500; the app keeps a running total for the day, so
        // hour 2 comes back as 300 + 500 = 800.
        band.steps(today, 1, 300).steps(today, 2, 500)
                .heartRates(at(-1, 10, 0), 70, 74, 80)
                .night(day(-1).replace("/", ""), 23 * 60, 7 * 60);
        // Eight hourly blocks start at 23:00 two days ago, with twelve samples each. Hours 0 to 3
        // use level 1 and hours 4 to 7 use level 10, so each level covers 4 × 60 = 240 minutes,
        // the deep and light totals asserted below.
        for (int h = 0; h < 8; h++) {
            int[] levels = new int[12];
            java.util.Arrays.fill(levels, h < 4 ? 1 : 10);
            band.sleep(at(-2, 23, 0) + h * 3600L, levels);
        }
        // Paired by its QR code from the band home, which goes on to the GSH420 screen.
        NewCalneZaRecord home = openBandHome(user);
        // The QR payload is the MAC without colons, a comma, then the model and firmware joined by
        // an underscore.
        scanQr(home, "C7C8C9CACBCC,GSH420R_V2.3");
        NewCalneZaGSH420 screen = gsh420Screen(home);
        // The server entry keeps the MAC in the same colon-free upper-case form as the QR code.
        assertEquals("C7C8C9CACBCC", WristbandFamily.bands(user).list.get(0).macAddress);
        // Sync runs asynchronously; the asserts wait until sleep, heart rate and at least two
        // hourly sport records have reached the server families.
        waitUntil(() -> !SleepFamily.records(user).sleeps.isEmpty() && !HeartRateFamily.records(user).byDay.isEmpty()
                && BandSportFamily.records(user).byTime.size() >= 2);
        int userId = db().getLoginUserInfo().getUserId();
        SportRecord[] hours = db().getAutoSportDataByDate(userId, day(0));
        assertEquals(300, hours[0].getfootsteps());
        assertEquals(800, hours[1].getfootsteps()); // the day so far
        // The three rates taken at 10:00 yesterday sit between empty slots, which the
        // comma-separated day string writes as -1.
        assertTrue(db().getHeartRateDataInTimeIntervalByUserId(userId, day(-1), day(-1))[0].getHeartRateValueArray()
                .contains(",-1,70,74,80,-1,"));
        // Empty date bounds with the last flag true return the stored nights; the first is the one
        // built from the eight hourly blocks.
        SleepRecord night = db().getSleepDataInTimeIntervalByUserId(userId, "", "", "", true)[0];
        assertEquals(day(-2) + " 23:00:00", night.getSleepStartTime());
        assertEquals(day(-1) + " 07:00:00", night.getSleepEndTime());
        assertEquals(240, night.getDeepMinutes());
        assertEquals(240, night.getLightMinutes());
        // The server keys hourly sport records by the last second of the hour, so hour 2 is stored
        // under 02:59:59.
        assertEquals(800, BandSportFamily.records(user).byTime.get(day(0) + " 02:59:59").footSteps);
        assertTrue(texts(screen).contains("560"));
    }

    @Test
    public void settingsAreSentToBand() {
        // Both notification listeners are marked enabled in secure settings before the settings
        // screen opens.
        android.provider.Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "tw.com.lanleto/tw.CalneZa.NotificationService:tw.com.lanleto/com.calrovia.ble.message.NotificationService");
        shadowOf(app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Account user = account("gshsetter", "pass1234");
        Gsh420Band band = gsh420(user);
        Activity set = bandSettings(connected(user, band));
        // Each row is clicked once. Afterwards the call, message, app-reminder and do-not-disturb
        // flags are expected at 1, and the heart-rate, raise-to-wake, hour-system and find-phone
        // flags at 0.
        for (int row : new int[]{R.id.rl_call, R.id.rl_MessageReminder, R.id.rl_AppReminder, R.id.rl_HeartRateEn,
                R.id.rl_RaiseWake, R.id.rl_HourSystem, R.id.rl_DoNotDisturb, R.id.rl_FindPhone}) {
            set.findViewById(row).performClick();
        }
        waitUntil(() -> true);
        set.findViewById(R.id.rl_OnScreenTime).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(1); // 10 s
        picker.findViewById(R.id.btn_ok).performClick();
        ((android.widget.EditText) set.findViewById(R.id.ed_StepInput)).setText("9000");
        set.onBackPressed();
        // Leaving the screen sends the settings. The wait covers the finish, the uploaded config
        // and the 0x8A body. Its byte 7 is the low byte of the step goal: 9000 is 0x2328, so byte
        // 7 must be 0x28.
        waitUntil(() -> set.isFinishing() && BandSportFamily.records(user).config != null
                && band.settings.get(0x8A) != null && band.settings.get(0x8A)[7] == (byte) (9000 & 0xFF));
        assertEquals(9000L, ((Number) BandSportFamily.records(user).config.get("TargetFootSteps")).longValue());
        android.content.SharedPreferences flags = app().getSharedPreferences("GSH420_SET", 0);
        for (String flag : new String[]{"CallFlag", "SMSFlag", "AppReminderFlag", "DoNotDisturbFlag"}) {
            assertEquals(flag, 1, flags.getInt(flag, 0));
        }
        for (String flag : new String[]{"RateFlag", "RaiseWakeFlag", "HourSystemFlag", "FindPhoneFlag"}) {
            assertEquals(flag, 0, flags.getInt(flag, 1));
        }
        // Each body starts with its own command byte, followed by the values for that command.
        assertArrayEquals(bytes(0x8E, 0), band.settings.get(0x8E));
        assertArrayEquals(bytes(0x8C, 1, 2), band.settings.get(0x8C));
        assertArrayEquals(bytes(0x8D, 0, 0, 1, 22, 0, 8, 0), band.settings.get(0x8D));
        byte[] body = band.settings.get(0x8A);
        assertEquals(10, body[3]); // screen on for 10 s
        // Bytes 4 to 7 hold the goal big-endian: 0x00, 0x00, 0x23, 0x28 combine to 9000.
        assertEquals(9000, ((body[4] & 0xFF) << 24) | ((body[5] & 0xFF) << 16) | ((body[6] & 0xFF) << 8) | (body[7] & 0xFF));
        assertEquals(0, body[8]); // raise to wake off
    }

    @Test
    public void sedentaryReminderIsSentToBand() {
        Account user = account("gshsitter", "pass1234");
        Gsh420Band band = gsh420(user);
        Activity set = bandSettings(connected(user, band));
        set.findViewById(R.id.rl_SedentaryReminder).performClick();
        Activity sedentary = next(set);
        sedentary.findViewById(R.id.relativeLayout_SedentaryReminder).performClick();
        sedentary.findViewById(R.id.rl_ReminderInterval).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(6); // 60 minutes
        picker.findViewById(R.id.btn_ok).performClick();
        sedentary.findViewById(R.id.rl_StartTime).performClick(); // the picker opens at 08:30
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        sedentary.findViewById(R.id.rl_EndTime).performClick();
        picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) picker.findViewById(R.id.npHour)).setValue(17);
        ((android.widget.NumberPicker) picker.findViewById(R.id.npMin)).setValue(45);
        picker.findViewById(R.id.btn_ok).performClick();
        sedentary.findViewById(R.id.rl_LunchBreak).performClick();
        sedentary.findViewById(R.id.btnTitle).performClick();
        waitUntil(() -> band.settings.containsKey(0x8B));
        // The 0x8B body follows the choices made above, in order: switched on (1), interval 60,
        // start 08:30, end 17:45 and the lunch break on (1).
        assertArrayEquals(bytes(0x8B, 1, 60, 8, 30, 17, 45, 1), band.settings.get(0x8B));
        // The end time is also kept in the GSH420_SET preferences as HH:mm text.
        assertEquals("17:45", app().getSharedPreferences("GSH420_SET", 0).getString("SR_EndTime", ""));
    }

    @Test
    public void alarmsAreSentToBand() {
        Account user = account("gshwaker", "pass1234");
        Gsh420Band band = gsh420(user);
        Activity set = bandSettings(connected(user, band));
        set.findViewById(R.id.rl_Alarm).performClick();
        Activity alarms = next(set);
        // Alarm slot 2 is keyed as 0x89 × 16 + 2 = 2194. Removing the key lets the wait below see
        // only the send that the switch causes.
        band.settings.remove(0x89 * 16 + 2);
        alarms.findViewById(R.id.imageView_switch2).performClick();
        waitUntil(() -> band.settings.containsKey(0x89 * 16 + 2));
        // Switched on as stored: every day at 08:00, five vibrations.
        assertArrayEquals(bytes(0x89, 2, 127, 8, 0, 1, 5), band.settings.get(0x89 * 16 + 2));
        alarms.findViewById(R.id.relativeLayout_alarm2).performClick();
        Activity edit = next(alarms);
        ((com.landaNix.util.WheelView) edit.findViewById(R.id.hour)).setCurrentItem(6);
        ((com.landaNix.util.WheelView) edit.findViewById(R.id.mins)).setCurrentItem(45);
        edit.findViewById(R.id.relativeLayout_week).performClick();
        // The week picker is started for a result, and its intent is kept so the result can be
        // handed back to the edit screen after the picker closes.
        Intent asked = shadowOf(edit).peekNextStartedActivityForResult().intent;
        Activity week = next(edit);
        for (int day : new int[]{R.id.RelativeLayout2, R.id.RelativeLayout3, R.id.RelativeLayout4, R.id.RelativeLayout5, R.id.RelativeLayout6}) {
            week.findViewById(day).performClick(); // keep Monday and Sunday
        }
        week.onBackPressed();
        // The picker's result intent is delivered to the edit screen explicitly, paired with the
        // intent it was asked with.
        shadowOf(edit).receiveResult(asked, Activity.RESULT_OK, shadowOf(week).getResultIntent());
        edit.findViewById(R.id.btnTitle).performClick();
        // Byte 2 becomes 0x03 once five day rows are cleared, replacing the every-day value 127.
        // The hour and minute 6 and 45 come from the wheels.
        waitUntil(() -> band.settings.get(0x89 * 16 + 2)[2] == 0x03);
        assertArrayEquals(bytes(0x89, 2, 0x03, 6, 45, 1, 10), band.settings.get(0x89 * 16 + 2));
        // The database keeps the chosen days as a comma list, Monday as 1 and Sunday as 7.
        assertEquals("1,7", db().getAlarmClockSetting(2).getClockWeeks());
    }

    @Test
    public void phoneNotificationsReachBandAndBandFindsPhone() {
        Account user = account("gshreader", "pass1234");
        Gsh420Band band = gsh420(user);
        // Message and app reminders are switched on in the band preferences before the band
        // connects.
        app().getSharedPreferences("GSH420_SET", 0).edit().putInt("SMSFlag", 1).putInt("AppReminderFlag", 1).apply();
        connected(user, band);
        tw.CalneZa.NotificationService watcher = org.robolectric.Robolectric.buildService(tw.CalneZa.NotificationService.class).create().get();
        // Three notifications with the same text come from LINE, MMS and an unlisted package. Only
        // two reach the band, so the unlisted one is dropped.
        for (String app : new String[]{tw.CalneZa.NotificationService.LINE, tw.CalneZa.NotificationService.MMS, "com.example.game"}) {
            android.app.Notification n = new android.app.Notification.Builder(app(), "chat").setTicker("Amy: lunch?")
                    .setContentTitle("Amy").setContentText("lunch?").build();
            watcher.onNotificationPosted(new android.service.notification.StatusBarNotification(app, app, 1, null, 0, 0, n,
                    android.os.Process.myUserHandle(), null, System.currentTimeMillis()));
        }
        waitUntil(() -> band.messages.size() == 2);
        // The band records messages in arrival order, LINE first.
        assertEquals(java.util.Arrays.asList("11:Amy: lunch?", "3:Amy: lunch?"), band.messages);

        // The band's find-phone request makes the app post notification 2020, whose text is the
        // find_phone string.
        band.findPhone();
        waitUntil(() -> shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(2020) != null);
        android.app.Notification ring = shadowOf((android.app.NotificationManager) app().getSystemService(
                android.content.Context.NOTIFICATION_SERVICE)).getNotification(2020);
        assertEquals(app().getString(R.string.find_phone), ring.extras.getString(android.app.Notification.EXTRA_TEXT));
    }
}
