// Part of the web-service stand-in (see WebServer): the band's heart rates, one record a day of
// 288 five-minute slots.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HeartRateFamily implements Routes.Family {

    public static final class HeartRateRecord {
        public int serverId;
        /** yyyy-MM-dd */
        public String recordTime = "";
        /** 288 comma-separated values. */
        public String hr = "";
        /** yyyy-MM-dd HH:mm:ss */
        public String lastUpdated = "";
    }

    /** Per account, by day. */
    public static final class Records {
        public final Map<String, HeartRateRecord> byDay = new TreeMap<>();

        HeartRateRecord byId(int serverId) {
            for (HeartRateRecord h : byDay.values()) {
                if (h.serverId == serverId) {
                    return h;
                }
            }
            return null;
        }
    }

    public static Records records(Account account) {
        return account.part(Records.class, Records::new);
    }

    @Override
    public void register(Routes r) {
        r.soap("HeartRate.asmx", "AddHeartRateRecord", this::add);
        r.soap("HeartRate.asmx", "UpdateHeartRateRecord", this::update);
        r.soap("HeartRate.asmx", "HeartRateRecordCount", this::count);
        r.soap("HeartRate.asmx", "DownloadHeartRateRecord", this::download);
    }

    private static String day(Call c) {
        String t = c.string("recordTime").trim().replace('/', '-');
        return t.length() > 10 ? t.substring(0, 10) : t;
    }

    private static String time(String t) {
        return t.trim().replace('T', ' ').replace('/', '-');
    }

    /** A day is 288 slots; anything else cannot be stored (the server's exception, 1). */
    private static boolean wellFormed(Call c) {
        return c.string("HR").split(",", -1).length == 288;
    }

    /** 5 with the stored day's serverId when the day is there already. */
    private Reply add(Call c) {
        Reply r = c.reply().out("serverId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        if (!wellFormed(c)) {
            return r.code("1");
        }
        Records records = records(a);
        HeartRateRecord h = records.byDay.get(day(c));
        if (h != null) {
            return r.code("5").out("serverId", h.serverId);
        }
        h = new HeartRateRecord();
        h.serverId = c.store.nextId();
        h.recordTime = day(c);
        h.hr = c.string("HR");
        h.lastUpdated = time(c.string("LastUpdated"));
        records.byDay.put(h.recordTime, h);
        return r.out("serverId", h.serverId);
    }

    /** 5 when there is no record with this HeartRateId. */
    private Reply update(Call c) {
        Reply r = c.reply().out("serverId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        HeartRateRecord h = records(a).byId(c.integer("HeartRateId", 0));
        if (h == null) {
            return r.code("5");
        }
        if (!wellFormed(c)) {
            return r.code("1");
        }
        h.hr = c.string("HR");
        h.lastUpdated = time(c.string("LastUpdated"));
        return r.out("serverId", h.serverId);
    }

    /** The records the app lacks, or holds with an older LastUpdated than the server's. */
    private static List<HeartRateRecord> newer(Account a, String json, String idKey) {
        Map<String, String> held = new HashMap<>();
        for (Map<String, Object> item : Json.objects(json)) {
            held.put(String.valueOf(item.get(idKey)), time(String.valueOf(item.get("LastUpdated"))));
        }
        List<HeartRateRecord> list = new ArrayList<>();
        for (HeartRateRecord h : records(a).byDay.values()) {
            String theirs = held.get(String.valueOf(h.serverId));
            if (theirs == null || theirs.compareTo(h.lastUpdated) < 0) {
                list.add(h);
            }
        }
        return list;
    }

    private Reply count(Call c) {
        Reply r = c.reply().out("jsonHeartRateCount", "0").out("jsonHeartRateCost", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        int count = newer(a, c.string("jsonstrIdandLastUpdated"), "strId").size();
        return r.out("jsonHeartRateCount", count).out("jsonHeartRateCost", count * 0.05);
    }

    private Reply download(Call c) {
        Reply r = c.reply().out("jsonHRdata", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Object> list = new ArrayList<>();
        for (HeartRateRecord h : newer(a, c.string("jsonHRandLastUpdated"), "HRId")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("ServerId", h.serverId);
            item.put("RecordTime", h.recordTime + " 00:00:00");
            item.put("HR", h.hr);
            item.put("LastUpdated", h.lastUpdated);
            list.add(item);
        }
        return r.out("jsonHRdata", Json.write(list));
    }
}
