// Part of the web-service stand-in (see WebServer): the member's analysed sleep records and the
// band's original (raw) sleep data.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SleepFamily implements Routes.Family {

    /** One night as analysed by the app. */
    public static final class SleepRecord {
        public int serverId;
        /** yyyy-MM-dd HH:mm:ss */
        public String startTime = "";
        public String endTime = "";
        public int deepMinutes;
        public int lightMinutes;
        public int awakeMinutes;
        public String sleepRawData = "";
    }

    /** One packet of raw sleep data from the band. */
    public static final class OriginalSleep {
        public int serverId;
        /** Epoch seconds, as sent. */
        public String utc = "";
        public String originalSleeps = "";
    }

    /** Per account, oldest first. */
    public static final class Records {
        public final List<SleepRecord> sleeps = new ArrayList<>();
        public final List<OriginalSleep> originals = new ArrayList<>();

        SleepRecord sleep(int serverId) {
            for (SleepRecord s : sleeps) {
                if (s.serverId == serverId) {
                    return s;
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
        r.soap("Sleep.asmx", "AddSleepRecordsV4", this::addSleep);
        r.soap("Sleep.asmx", "UpdateSleepRecords", this::updateSleep);
        r.soap("Sleep.asmx", "GetSleepRecordCount", this::getSleepCount);
        r.soap("Sleep.asmx", "GetSleepRecordsV2", this::getSleeps);
        r.soap("Sleep.asmx", "AddOriginalSleepRecords", this::addOriginal);
        r.soap("Sleep.asmx", "DeleteOriginalSleepRecords", this::deleteOriginals);
        r.soap("Sleep.asmx", "GetOriginalSleepRecords", this::getOriginals);
    }

    /** "yyyy-MM-ddTHH:mm:ss" as "yyyy-MM-dd HH:mm:ss". */
    private static String time(Call c, String name) {
        return c.string(name).trim().replace('T', ' ').replace('/', '-');
    }

    private static void fill(SleepRecord s, Call c) {
        s.startTime = time(c, "startTime");
        s.endTime = time(c, "endTime");
        s.deepMinutes = c.integer("deepMinutes", 0);
        s.lightMinutes = c.integer("lightMinutes", 0);
        s.awakeMinutes = c.integer("awakeMinutes", 0);
        s.sleepRawData = c.string("sleepRawData");
    }

    /** 3 with the stored night's serverId when a night with this start is there already. */
    private Reply addSleep(Call c) {
        Reply r = c.reply().out("serverId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Records records = records(a);
        String start = time(c, "startTime");
        for (SleepRecord s : records.sleeps) {
            if (s.startTime.equals(start)) {
                return r.code("3").out("serverId", s.serverId);
            }
        }
        SleepRecord s = new SleepRecord();
        s.serverId = c.store.nextId();
        fill(s, c);
        records.sleeps.add(s);
        return r.out("serverId", s.serverId);
    }

    /** 5 when there is no night with this serverId. */
    private Reply updateSleep(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        SleepRecord s = records(a).sleep(c.integer("serverId", 0));
        if (s == null) {
            return c.reply().code("5");
        }
        fill(s, c);
        return c.reply();
    }

    private static List<SleepRecord> missing(Call c, Account a) {
        Set<String> held = BandSportFamily.ids(c.string("strId"));
        List<SleepRecord> list = new ArrayList<>();
        for (SleepRecord s : records(a).sleeps) {
            if (!held.contains(String.valueOf(s.serverId))) {
                list.add(s);
            }
        }
        return list;
    }

    private Reply getSleepCount(Call c) {
        Reply r = c.reply().out("sleepCount", "0").out("sleepCost", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        int count = missing(c, a).size();
        return r.out("sleepCount", count).out("sleepCost", count * 0.05);
    }

    /** The nights the app lacks (strId = the server ids it holds). */
    private Reply getSleeps(Call c) {
        Reply r = c.reply().out("jsonSleep", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Object> list = new ArrayList<>();
        for (SleepRecord s : missing(c, a)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("serverid", s.serverId);
            item.put("startTime", s.startTime);
            item.put("endTime", s.endTime);
            item.put("deepMinutes", s.deepMinutes);
            item.put("lightMinutes", s.lightMinutes);
            item.put("awakeMinutes", s.awakeMinutes);
            item.put("sleepRawData", s.sleepRawData);
            list.add(item);
        }
        return r.out("jsonSleep", Json.write(list));
    }

    /** A packet sent again (same Utc) replaces the stored one and keeps its serverId. */
    private Reply addOriginal(Call c) {
        Reply r = c.reply().out("serverId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Records records = records(a);
        OriginalSleep o = null;
        for (OriginalSleep stored : records.originals) {
            if (stored.utc.equals(c.string("Utc"))) {
                o = stored;
            }
        }
        if (o == null) {
            o = new OriginalSleep();
            o.serverId = c.store.nextId();
            o.utc = c.string("Utc");
            records.originals.add(o);
        }
        o.originalSleeps = c.string("OriginalSleeps");
        return r.out("serverId", o.serverId);
    }

    /** serverId = comma list of the packets to delete ("" deletes none). */
    private Reply deleteOriginals(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Set<String> ids = BandSportFamily.ids(c.string("serverId"));
        records(a).originals.removeIf(o -> ids.contains(String.valueOf(o.serverId)));
        return c.reply();
    }

    /** The raw packets the app lacks (strId = the server ids it holds). */
    private Reply getOriginals(Call c) {
        Reply r = c.reply().out("jsonOriginalSleep", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Set<String> held = BandSportFamily.ids(c.string("strId"));
        List<Object> list = new ArrayList<>();
        for (OriginalSleep o : records(a).originals) {
            if (!held.contains(String.valueOf(o.serverId))) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("ServerId", o.serverId);
                item.put("Utc", o.utc);
                item.put("OriginalSleepRecord", o.originalSleeps);
                list.add(item);
            }
        }
        return r.out("jsonOriginalSleep", Json.write(list));
    }
}
