package tw.CalneZa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import band.Gsh420Band;
import server.Account;
import tw.CalneZa.gsh420.SleepAnalysis;
import tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.AlarmClockRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;

/** The rules the GSH420 jobs rest on. */
public class Gsh420RulesTest extends BandTest {

    /**
     * On its first connection the band gets the stored alarms and sedentary reminder: repeat days
     * as a mask (Monday 0x02 ... Saturday 0x40, Sunday 0x01), none for "never", every day for an
     * alarm that is off; the reminder as on, interval, start, end, lunch break.
     */
    @Test
    public void alarmAndSedentaryCommandsFromSettings() {
        Account user = account("gshrules", "pass1234");
        Gsh420Band band = gsh420(user);
        login(user);
        db().updateAlarmClockSetting(new AlarmClockRecord(1, 1, 30, "0", 7, 5, 0));
        db().updateAlarmClockSetting(new AlarmClockRecord(2, 1, 30, "1,3,7", 6, 30, 0));
        db().updateAlarmClockSetting(new AlarmClockRecord(3, 0, 30, "2", 9, 0, 0));
        app().getSharedPreferences("GSH420_SET", 0).edit().putInt("Vibration2", 10).putInt("SRFlag", 1)
                .putString("SR_StartTime", "09:15").putString("SR_EndTime", "18:00").putString("SR_Interval", "45")
                .putInt("SR_LunchBreakFlag", 1).apply();
        connected(user, band);
        assertArrayEquals(bytes(0x89, 1, 0x00, 7, 5, 1, 5), band.settings.get(0x89 * 16 + 1));
        assertArrayEquals(bytes(0x89, 2, 0x0B, 6, 30, 1, 10), band.settings.get(0x89 * 16 + 2));
        assertArrayEquals(bytes(0x89, 3, 0x7F, 1, 1, 0, 5), band.settings.get(0x89 * 16 + 3));
        assertArrayEquals(bytes(0x8B, 1, 45, 9, 15, 18, 0, 1), band.settings.get(0x8B));
    }

    /** One hour of raw sleep as the service stores it: stamped 04:59 past the hour, twelve values. */
    private static void rawHour(int userId, long hourStart, String values) {
        db().addOrUpdateA5SleepRecordTemp(new A5SleepRecord(userId, String.valueOf(hourStart + 4 * 60 + 59), values, 0, 1));
    }

    /**
     * A night the band reported is split by its five-minute values: up to 2 deep, up to 20 light,
     * above awake, and a slot the band left empty counts as light. A night that ends before it
     * begins is only marked done.
     */
    @Test
    public void nightIsSplitIntoItsPeriods() throws Exception {
        Account user = account("gshsplit", "pass1234");
        int userId = login(user);
        rawHour(userId, at(-1, 23, 0), "010101010101" + "0A0A0A" + "303030");
        rawHour(userId, at(0, 0, 0), "FEFEFEFEFEFEFEFEFEFEFEFE");
        db().insertOrUpdateSleepResultRecordTime(userId, day(-1) + " 23:00:00", day(0) + " 01:00:00", 1, "20000101");
        db().insertOrUpdateSleepResultRecordTime(userId, day(-1) + " 20:00:00", day(-1) + " 19:00:00", 1, "20000102");
        boolean[] done = new boolean[1];
        new SleepAnalysis(db(), db().getLoginUserInfo()).AnalysisSleep(() -> done[0] = true);
        assertTrue(done[0]);
        assertEquals(0, db().getSleepResultRecordNotAnalyzeCount(userId));
        SleepRecord[] nights = db().getSleepDataInTimeIntervalByUserId(userId, day(-1), day(0), "", true);
        assertEquals(1, nights.length);
        assertEquals(30, nights[0].getDeepMinutes());
        assertEquals(75, nights[0].getLightMinutes());
        assertEquals(15, nights[0].getAwakeMinutes());
        JSONArray curve = new JSONArray(nights[0].getSleepRawData());
        assertEquals(25, curve.length());
        assertEquals("5", curve.getJSONObject(0).getString("sleepLevel"));
        assertEquals("0", curve.getJSONObject(6).getString("sleepLevel"));
        assertEquals("3", curve.getJSONObject(7).getString("sleepLevel"));
        assertEquals("5", curve.getJSONObject(12).getString("sleepLevel"));
        assertEquals(day(0) + " 01:00:00", curve.getJSONObject(24).getString("sleepTime"));
    }
}
