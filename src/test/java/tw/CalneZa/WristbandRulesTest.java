/*
 * Checks the rules that wristband sync rests on. MonitoredProtocolHandler must reassemble
 * multi-frame notifications into step, heart-rate, device-info and pairing results. Hourly steps
 * and heart-rate slots must merge into stored records, and A2 and raw sleep samples must become
 * nights or be refused. QR codes and typed serials are checked before a band may pair. Frames are
 * fed straight into the handler. The other tests seed the database or server families, open the
 * band home and wait for the async work before asserting.
 */
package tw.CalneZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.EditText;

import com.calrovia.ble.bean.LsDeviceInfo;
import com.calrovia.ble.bean.PedometerData;
import com.calrovia.ble.bean.PedometerHeartRateData;
import com.calrovia.ble.bean.PedometerInfo;
import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.device.protocol.impl.MonitoredProtocolHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import band.LsBand;
import server.Account;
import server.WristbandFamily;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.lanleto.R;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.SleepRecord;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

/** The rules the wristband jobs rest on. */
public class WristbandRulesTest extends BandTest {

    /** Frames of the band protocol: [command][count][index][part]. */
    private static void feed(MonitoredProtocolHandler handler, int... frame) {
        // Each int is cast to a byte, so 0xFF keeps its bit pattern and becomes -1 in Java.
        byte[] value = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            value[i] = (byte) frame[i];
        }
        // The characteristic carries the handler's notify UUID so the bytes count as a
        // notification; the GATT argument is null because no connection exists.
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(MonitoredProtocolHandler.NOTIFY_UUID, 0, 0);
        handler.onCharacteristicChanged(null, notify, value);
    }

    @Test
    public void bandPacketsAreDecoded() {
        // got collects every onMeasureData payload in order, and password holds the pair result as
        // status:password.
        List<Object> got = new ArrayList<>();
        String[] password = new String[1];
        LsDeviceInfo info = new LsDeviceInfo();
        info.setMacAddress("00:11:22:33:44:55");
        MonitoredProtocolHandler handler = new MonitoredProtocolHandler(app(), info, new MonitoredProtocolHandler.Listener() {
            public void onReady(MonitoredProtocolHandler h) { }
            public void onDisconnected(MonitoredProtocolHandler h) { }
            public void onPairResult(MonitoredProtocolHandler h, int status, String pw) {
                password[0] = status + ":" + pw;
            }
            public void onMeasureData(MonitoredProtocolHandler h, Object data, PacketProfile profile) {
                got.add(data);
            }
            public void onAcknowledge(MonitoredProtocolHandler h, int command, int status) { }
        });
        // Two step records (22 bytes each) in three frames, with a heart-rate packet between them,
        // and a stale first frame that a new frame 0 replaces.
        feed(handler, 0x11, 3, 0, 0x11, 0x11, 0x11);
        // The frame 0 just before this one is stale, and this new frame 0 for the same command
        // restarts the packet. After the three header bytes come 18 bytes of the first 22-byte
        // record: UTC 0x65000000, walk 0x04B0 = 1200, run 0x64 = 100, and 0x0325 = 805, read as
        // 80.5 calories.
        feed(handler, 0x11, 3, 0, 0x65, 0x00, 0x00, 0x00, 0, 0, 0x04, 0xB0, 0, 0, 0, 0x64, 0, 0x0F, 0x03, 0x25, 0, 0);
        // A complete one-frame heart-rate packet arrives between step frames and is reported
        // first. Its trailing 0xFF reads back as 255, so each rate byte is taken unsigned.
        feed(handler, 0x12, 1, 0, 0x65, 0x00, 0x0E, 0x10, 70, 72, 0xFF);
        // Four bytes end the first record: distance 0x044C = 1100, sleep status 1 and intensity 2.
        // Fifteen bytes then start the second record at UTC 0x65000E10.
        feed(handler, 0x11, 3, 1, 0x04, 0x4C, 1, 2, 0x65, 0x00, 0x0E, 0x10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The last 7 bytes complete the second record with sleep status 3 and intensity 5. Only
        // after this frame is the two-record step list reported.
        feed(handler, 0x11, 3, 2, 0, 0, 0, 0, 0, 3, 5);
        // A pairing packet with status 0 and four password bytes. They come back as upper-case hex
        // 1A2B3C4D through onPairResult, not as measure data.
        feed(handler, 0x02, 1, 0, 0, 0x1A, 0x2B, 0x3C, 0x4D);
        // Device information is split across two frames as zero-terminated strings; the serial SN9
        // arrives in the second frame.
        feed(handler, 0x01, 2, 0, 'G', 'S', 'H', 0, 'M', '2', 0, 'T', '0', '.', '1', 0, 'H', '1', 0, 'S', '1');
        feed(handler, 0x01, 2, 1, 0, 'S', 'N', '9', 0);

        // Three payloads are expected: the heart-rate packet, the two-record step list and the
        // device info.
        assertEquals(3, got.size());
        PedometerHeartRateData rates = (PedometerHeartRateData) got.get(0);
        assertEquals(0x65000E10L, rates.getUtc());
        assertEquals(java.util.Arrays.asList(70, 72, 255), rates.getHeartRates());
        @SuppressWarnings("unchecked")
        List<PedometerData> hours = (List<PedometerData>) got.get(1);
        assertEquals(2, hours.size());
        assertEquals(0x65000000L, hours.get(0).getUtc());
        assertEquals(1200, hours.get(0).getWalkSteps());
        assertEquals(100, hours.get(0).getRunSteps());
        assertEquals(80.5, hours.get(0).getCalories(), 1e-9);
        assertEquals(1100, hours.get(0).getDistance());
        assertEquals(1, hours.get(0).getSleepStatus());
        assertEquals(2, hours.get(0).getIntensityLevel());
        assertEquals(3, hours.get(1).getSleepStatus());
        assertEquals(5, hours.get(1).getIntensityLevel());
        PedometerInfo device = (PedometerInfo) got.get(2);
        assertEquals("GSH", device.getManufactureName());
        assertEquals("T0.1", device.getFirmwareVersion());
        assertEquals("SN9", device.getDeviceSn());
        assertEquals("0:1A2B3C4D", password[0]);
    }

    /**
     * One hour reported twice (the band's running total) keeps the later count; an hour without
     * steps and a record older than three months are not kept; heart rates past midnight go into
     * the next day's record, and new rates fill a stored day without wiping its other slots.
     */
    @Test
    public void hourlyStepsAndHeartRatesMerge() {
        Account user = account("merger", "pass1234");
        // The band is registered on the server first, keyed by its colon-free MAC.
        WristbandFamily.Band key = new WristbandFamily.Band();
        key.deviceId = key.macAddress = "A0B1C2D3E4FA";
        key.firmwareVersion = "A853";
        WristbandFamily.bands(user).list.add(key);
        int userId = login(user);
        // A stored record for today has 99 in slot 5; the merge must keep it while adding the new
        // rates.
        db().addOrUpdateHeartRateRecord(new HeartRateRecord(userId, day(0), slots(5, 99), 0, 0, day(0) + " 00:30:00"));
        LsBand band = new LsBand(app(), "A0:B1:C2:D3:E4:FA", "GSH_HR", "GSH Ltd", "B6", "A853", "SN3");
        // Two reports for 09:00 yesterday (400 then 900 steps), an empty 10:00 hour, a record 100
        // days old, four rates starting at 23:50 yesterday and one at 00:20 today.
        band.steps(at(-1, 9, 10), 400, 0, 4, 16, 300, 0, 0)
                .steps(at(-1, 9, 40), 900, 0, 9, 36, 700, 0, 0)
                .steps(at(-1, 10, 0), 0, 0, 0, 0, 0, 0, 0)
                .steps(at(-100, 9, 0), 5000, 0, 50, 200, 4000, 0, 0)
                .heartRates(at(-1, 23, 50), 60, 61, 62, 63)
                .heartRates(at(0, 0, 20), 64);
        band.advertise();
        openBandHome(user);
        syncDone(band, () -> db().getHeartRateDataInTimeIntervalByUserId(userId, day(-1), day(0)).length == 2
                && db().getSportAutoRecordInTimeIntervalByUserId(userId, day(-1), day(-1)).length > 0);
        SportRecord[] yesterday = db().getSportAutoRecordInTimeIntervalByUserId(userId, day(-1), day(-1));
        // Only one hour is kept for yesterday, because the empty 10:00 hour is dropped.
        assertEquals(1, yesterday.length);
        assertEquals(day(-1) + " 09:59:59", yesterday[0].getRecordTime());
        // The 09:40 running total replaces the 09:10 one.
        assertEquals(900, yesterday[0].getfootsteps());
        // The 100-day-old record is past three months and is not stored.
        assertEquals(0, db().getSportAutoRecordInTimeIntervalByUserId(userId, day(-100), day(-100)).length);
        HeartRateRecord[] rates = db().getHeartRateDataInTimeIntervalByUserId(userId, day(-1), day(0));
        // With five-minute slots, the 23:50 and 23:55 rates end yesterday's string.
        assertTrue(rates[0].getHeartRateValueArray().endsWith(",-1,60,61"));
        // 62 and 63 spill into today's slots 0 and 1, 64 at 00:20 lands in slot 4, and the stored
        // 99 stays in slot 5.
        assertTrue(rates[1].getHeartRateValueArray().startsWith("62,63,-1,-1,64,99,-1,"));
    }

    /**
     * The A2 band's sleep samples: a night whose first sample is missing starts at its first detail
     * sample; a night without an end is kept up to its last sample.
     */
    @Test
    public void a2SleepSamplesAreParsedIntoNights() {
        Account user = account("parser", "pass1234");
        int userId = login(user);
        String d1 = day(-2), d2 = day(-1), d3 = day(0);
        // Temporary A2 samples cover two nights. The first runs from 23:10 two days ago to 01:13
        // yesterday. The second starts at 22:00 yesterday, and its last sample is at 06:00 today.
        db().addSleepRecordTemp(userId, d1 + " 23:10:00", 2, 1, 0);
        db().addSleepRecordTemp(userId, d2 + " 01:10:00", 2, 4, 0);
        db().addSleepRecordTemp(userId, d2 + " 01:13:00", 3, 6, 0);
        db().addSleepRecordTemp(userId, d2 + " 22:00:00", 1, 1, 0);
        db().addSleepRecordTemp(userId, d3 + " 02:00:00", 2, 2, 0);
        db().addSleepRecordTemp(userId, d3 + " 06:00:00", 2, 5, 0);
        openBandHome(user);
        // The samples are parsed when the home opens; the wait ends once both nights are stored.
        waitUntil(() -> db().getSleepDataInTimeIntervalByUserId(userId, d1, d3, "", true).length == 2);
        SleepRecord[] nights = db().getSleepDataInTimeIntervalByUserId(userId, d1, d3, "", true);
        SleepRecord first = nights[0], second = nights[1];
        assertEquals(d1 + " 23:10:00", first.getSleepStartTime());
        assertEquals(d2 + " 01:13:00", first.getSleepEndTime());
        // The first night spans 123 minutes from 23:10 to 01:13, split 115 deep, 5 light and 3
        // awake.
        assertEquals(115, first.getDeepMinutes());
        assertEquals(5, first.getLightMinutes());
        assertEquals(3, first.getAwakeMinutes());
        assertEquals(d2 + " 22:00:00", second.getSleepStartTime());
        assertEquals(d3 + " 06:00:00", second.getSleepEndTime());
        // The second night spans the 480 minutes from 22:00 to 06:00, 475 deep and 5 awake.
        assertEquals(475, second.getDeepMinutes());
        assertEquals(5, second.getAwakeMinutes());
    }

    /** Raw sleep that stops hours ago is not analysed; the sleep page says the data is not complete. */
    @Test
    public void staleRawSleepIsNotAnalysed() {
        Account user = account("stale", "pass1234");
        int userId = login(user);
        // A raw record starting at 22:00 two days ago with a short sample string, so its data ends
        // long before now.
        db().addOrUpdateA5SleepRecordTemp(new tw.com.meldarix.wghserieslibrary.entity.A5SleepRecord(userId,
                String.valueOf(at(-2, 22, 0)), "0101010101", 0, 1));
        NewCalneZaRecord home = openBandHome(user);
        // Opening the sleep page starts the analysis, which refuses these samples.
        home.findViewById(R.id.sleepBtn).performClick();
        String incomplete = app().getString(R.string.pedo_data_not_complete);
        waitUntil(() -> incomplete.equals(ShadowToast.getTextOfLatestToast()));
        // No night is written from the stale samples.
        assertEquals(0, db().getSleepDataInTimeIntervalByUserId(userId, "", "", "", true).length);
    }

    /**
     * QR codes: a bad MAC, an unknown firmware and a serial of the wrong length are refused; a
     * typed serial must have 16 characters and be known to the server; a band the member has
     * registered already is updated and paired.
     */
    @Test
    public void pairingCodesAreChecked() {
        Account user = account("coder", "pass1234");
        NewCalneZaRecord home = openBandHome(user);
        // A non-hex MAC, an unknown firmware and a code without the MAC,firmware shape are each
        // refused with the same toast.
        for (String code : new String[]{"A0B1C2D3E4GG,A853", "A0B1C2D3E4F9,X9", "ABC123"}) {
            ShadowToast.reset();
            scanQr(home, code);
            waitUntil(() -> true);
            assertEquals(code, "QR Code format error!", ShadowToast.getTextOfLatestToast());
        }
        // The 8-character serial fails the length check; the 16-character serial is unknown to the
        // server and fails on its answer.
        for (String serial : new String[]{"SHORT123", "GSH0000000000000"}) {
            ShadowToast.reset();
            home.findViewById(R.id.bt_delete).performClick();
            Dialog select = ShadowDialog.getLatestDialog();
            ((EditText) select.findViewById(R.id.et_sn)).setText(serial);
            select.findViewById(R.id.sendSN).performClick();
            String refused = app().getString(serial.length() < 16 ? R.string.please_input_correct_SN : R.string.operate_failed_try_again_later);
            waitUntil(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
            // The short serial leaves its dialog open, so it is dismissed before the next attempt
            // opens a new one.
            if (serial.length() < 16) {
                select.dismiss();
            }
        }
        // No attempt above paired a band.
        assertNull(pairedBand());

        WristbandFamily.Band known = new WristbandFamily.Band();
        known.deviceId = known.macAddress = "A0B1C2D3E4F9";
        known.firmwareVersion = "A853";
        WristbandFamily.bands(user).list.add(known);
        // A lower-case MAC with new firmware, for the band already registered.
        scanQr(home, "a0b1c2d3e4f9,A856");
        waitUntil(() -> pairedBand() != null);
        // The MAC is stored upper case.
        assertEquals("A0B1C2D3E4F9", pairedBand().getMacAddress());
        assertEquals("A856", pairedBand().getFirmwareVersion());
        // The firmware is updated on the server entry as well, and no second entry is added.
        assertEquals("A856", known.firmwareVersion);
        assertEquals(1, WristbandFamily.bands(user).list.size());
    }
}
