// Part of the web-service stand-in (see WebServer): the wristband's hourly step records and the
// member's band sport settings (step goal, reminders).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class BandSportFamily implements Routes.Family {

    /** One hour of band steps, as AddRingRecords stored it. */
    public static final class RingRecord {
        public int serverId;
        public String sportType = "";
        /** yyyy/MM/dd HH:mm:ss */
        public String recordTime = "";
        public int footSteps;
        public int sportMinutes;
        public String distance = "0";
        public String calorie = "0";
        public String memo = "";
        public String autoMeasure = "Y";
    }

    /** Per account: the hourly records by record time, and the last uploaded settings (null = none). */
    public static final class Records {
        public final Map<String, RingRecord> byTime = new TreeMap<>();
        public Map<String, Object> config;
    }

    public static Records records(Account account) {
        return account.part(Records.class, Records::new);
    }

    @Override
    public void register(Routes r) {
        r.soap("Sport.asmx", "AddRingRecords", this::addRingRecords);
        r.soap("Sport.asmx", "UploadAutoSportConfigRecord", this::uploadConfig);
        r.soap("HistoryRecord.asmx", "GetSportConfigRecord", this::getConfig);
        r.soap("HistoryRecord.asmx", "GetRingRecordCount", this::getRingRecordCount);
        r.soap("HistoryRecord.asmx", "GetSportImageRecordV3", this::getSportImageRecordV3);
    }

    /** The hour a record time ("yyyy-MM-ddTHH:mm:ss", or with "/" and a space) falls in, as "yyyy/MM/dd HH:59:59". */
    static String hour(String time) {
        String t = time.trim().replace('T', ' ').replace('-', '/');
        return t.length() >= 13 ? t.substring(0, 13) + ":59:59" : t;
    }

    /**
     * One day's hours as a JSON list; a record of an hour stored already replaces it. storedRecords
     * gives each record's server id, by the record time as sent.
     */
    private Reply addRingRecords(Call c) {
        Reply r = c.reply().out("storedRecords", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Records records = records(a);
        List<Object> stored = new ArrayList<>();
        for (Map<String, Object> item : Json.objects(c.string("recordData"))) {
            String sent = String.valueOf(item.get("recordTime"));
            String time = hour(sent);
            RingRecord record = records.byTime.get(time);
            if (record == null) {
                record = new RingRecord();
                record.serverId = c.store.nextId();
                record.recordTime = time;
                records.byTime.put(time, record);
            }
            record.sportType = c.string("sportType");
            record.autoMeasure = c.string("autoMeasure");
            record.memo = c.string("memo");
            record.footSteps = number(item.get("footSteps"));
            record.sportMinutes = number(item.get("sportMinutes"));
            record.distance = String.valueOf(item.get("distance"));
            record.calorie = String.valueOf(item.get("calorie"));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("recordTime", sent);
            answer.put("serverId", record.serverId);
            stored.add(answer);
        }
        return r.out("storedRecords", Json.write(stored));
    }

    private static int number(Object value) {
        try {
            return (int) Math.round(Double.parseDouble(String.valueOf(value)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Reply uploadConfig(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("TargetFootSteps", c.integer("targetFootSteps", 0));
        config.put("RemindInterval", c.integer("remindInterval", 0));
        config.put("RemindStartTime", c.string("remindStartTime"));
        config.put("RemindEndTime", c.string("remindEndTime"));
        config.put("RemindLED", c.string("remindLED"));
        config.put("RemindShock", c.string("remindShock"));
        config.put("SuccessiveMeasure", c.string("successiveMeasure"));
        records(a).config = config;
        return c.reply();
    }

    /** The last uploaded settings, or an empty list. */
    private Reply getConfig(Call c) {
        Reply r = c.reply().out("jsonSportConfig", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Map<String, Object> config = records(a).config;
        return config == null ? r : r.out("jsonSportConfig", Json.write(Collections.singletonList(config)));
    }

    /** The server ids in a comma list ("" = none). */
    static Set<String> ids(String list) {
        Set<String> ids = new HashSet<>();
        for (String id : list.split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    /** The band records the app lacks. */
    private static List<RingRecord> missing(Call c, Account a) {
        Set<String> held = ids(c.string("strId"));
        List<RingRecord> list = new ArrayList<>();
        for (RingRecord record : records(a).byTime.values()) {
            if (!held.contains(String.valueOf(record.serverId)) && !"N".equalsIgnoreCase(record.autoMeasure)) {
                list.add(record);
            }
        }
        return list;
    }

    /** How many records a download would bring, and its estimated seconds. */
    private Reply getRingRecordCount(Call c) {
        Reply r = c.reply().out("jsonRingCount", "0").out("jsonRingCost", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        int count = missing(c, a).size();
        return r.out("jsonRingCount", count).out("jsonRingCost", count * 0.05);
    }

    private Reply getSportImageRecordV3(Call c) {
        Reply r = c.reply().out("jsonSportImage", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Object> list = new ArrayList<>();
        for (RingRecord record : missing(c, a)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("Type", record.sportType);
            item.put("TypeName", "");
            item.put("Remark", record.memo);
            item.put("Calorie", record.calorie);
            item.put("RunMinutes", record.sportMinutes);
            item.put("RecordTime", record.recordTime);
            item.put("ServerId", record.serverId);
            item.put("Distance", record.distance);
            item.put("FootSteps", record.footSteps);
            item.put("AutoMeasure", record.autoMeasure);
            list.add(item);
        }
        return r.out("jsonSportImage", Json.write(list));
    }
}
