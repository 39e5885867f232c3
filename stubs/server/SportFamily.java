// Part of the web-service stand-in (see WebServer): the exercise records entered by hand (Sport.asmx
// AddRecord, AddRecord_L10N and UpdateRecord, with their pictures), their download and count
// (HistoryRecord.asmx GetSportImageRecordV2 and GetSportRecordCount), and the GET page
// SportRemark.ashx that gives a BioFit session's detail.
package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SportFamily implements Routes.Family {

    /** One exercise record as the server keeps it. */
    public static final class Sport {
        public final int id;
        public String type;
        public String typeName = "";
        public String memo = "";
        public int calorie;
        public int minutes;
        /** yyyy/MM/dd HH:mm:ss */
        public String recordTime;
        public String distance = "0";
        public int footSteps;
        /** "Y" for records a band measured, else "N". */
        public String autoMeasure = "N";
        /** The pictures as sent (Base64), slots 1 to 9; null = none. */
        public final String[] images = new String[9];
        /** A BioFit machine's session (JSON), served by SportRemark.ashx; null = none. */
        public String detail;

        Sport(int id) {
            this.id = id;
        }
    }

    /** One account's exercise records. */
    public static final class Sports {
        public final List<Sport> records = new ArrayList<>();
        private final Store store;

        Sports(Store store) {
            this.store = store;
        }

        public static Sports of(Store store, Account account) {
            return account.part(Sports.class, () -> new Sports(store));
        }

        public Sport record(int id) {
            for (Sport s : records) {
                if (s.id == id) {
                    return s;
                }
            }
            return null;
        }

        /** A record made elsewhere (another install, a BioFit machine); recordTime yyyy/MM/dd HH:mm:ss. */
        public Sport add(String type, String recordTime, int minutes, int calorie, String memo) {
            Sport s = new Sport(store.nextId());
            s.type = type;
            s.recordTime = recordTime;
            s.minutes = minutes;
            s.calorie = calorie;
            s.memo = memo;
            records.add(s);
            return s;
        }
    }

    @Override
    public void register(Routes r) {
        r.soap("Sport.asmx", "AddRecord", c -> upload(c, true));
        r.soap("Sport.asmx", "AddRecord_L10N", c -> upload(c, true));
        r.soap("Sport.asmx", "UpdateRecord", c -> upload(c, false));
        r.soap("HistoryRecord.asmx", "GetSportImageRecordV2", this::download);
        r.soap("HistoryRecord.asmx", "GetSportRecordCount", this::count);
        r.page("/WowGoWebService/SportRemark.ashx", this::remark);
    }

    // ---- Sport.asmx ----

    /** 0 stored (serverId on add); 3 no such record to update. */
    private Reply upload(Call c, boolean add) {
        Reply r = c.reply();
        if (add) {
            r.out("serverId", "");
        }
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Sports sports = Sports.of(c.store, a);
        Sport s;
        if (add) {
            s = new Sport(c.store.nextId());
            sports.records.add(s);
            r.out("serverId", s.id);
        } else {
            s = sports.record(c.integer("sportId", 0));
            if (s == null) {
                return r.code("3");
            }
        }
        s.type = c.string("sportType");
        s.minutes = c.integer("sportMinutes", 0);
        String t = c.string("recordTime").replace('T', ' ').replace('-', '/');
        s.recordTime = t.length() > 19 ? t.substring(0, 19) : t;
        s.distance = c.string("distance");
        s.footSteps = c.integer("footSteps", 0);
        s.calorie = c.integer("calorie", 0);
        s.autoMeasure = c.string("autoMeasure");
        s.memo = c.string("memo");
        for (int i = 0; i < 9; i++) {
            String img = c.text("img" + (i + 1));
            s.images[i] = img == null || img.isEmpty() ? null : img;
        }
        return r;
    }

    // ---- HistoryRecord.asmx ----

    /** The records of the last 90 days, not measured by a band, whose server ids strId lacks. */
    private static List<Sport> missing(Call c, Sports sports) {
        Set<String> held = new HashSet<>(Arrays.asList(c.string("strId").split(",")));
        String oldest = LocalDate.now().minusDays(DietFamily.DAYS_KEPT).toString().replace('-', '/');
        List<Sport> out = new ArrayList<>();
        for (Sport s : sports.records) {
            if (!"Y".equals(s.autoMeasure) && !held.contains(String.valueOf(s.id)) && s.recordTime.compareTo(oldest) >= 0) {
                out.add(s);
            }
        }
        return out;
    }

    private Reply download(Call c) {
        Reply r = c.reply().out("userId", "0").out("jsonSportImage", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Sport s : missing(c, Sports.of(c.store, a))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Type", s.type);
            row.put("TypeName", s.typeName);
            row.put("Remark", s.memo);
            row.put("Calorie", String.valueOf(s.calorie));
            row.put("RunMinutes", s.minutes);
            row.put("RecordTime", s.recordTime);
            row.put("ServerId", s.id);
            row.put("Distance", s.distance);
            row.put("FootSteps", s.footSteps);
            row.put("AutoMeasure", s.autoMeasure);
            for (int i = 0; i < 9; i++) {
                if (s.images[i] != null) {
                    row.put("Img" + (i + 1), s.images[i]);
                }
            }
            rows.add(row);
        }
        return r.out("userId", a.userId).out("jsonSportImage", Json.write(rows));
    }

    private Reply count(Call c) {
        Reply r = c.reply().out("jsonSportCount", "0").out("jsonSportCost", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Sport> missing = missing(c, Sports.of(c.store, a));
        double cost = 0;
        for (Sport s : missing) {
            cost += 0.2;
            for (String img : s.images) {
                cost += img == null ? 0 : 0.5;
            }
        }
        return r.out("jsonSportCount", missing.size()).out("jsonSportCost", String.valueOf(Math.round(cost * 10) / 10.0));
    }

    // ---- SportRemark.ashx ----

    /**
     * ?ServerId=&PtnKey=&AutoMeasure=: the BioFit session of the record, or its memo. PtnKey is the
     * owner's user id followed by the record's yyyyMM; 404 when it does not match.
     */
    private Routes.Answer remark(Call c) {
        int id = c.integer("ServerId", 0);
        for (Account a : c.store.accounts()) {
            Sport s = Sports.of(c.store, a).record(id);
            if (s != null) {
                String key = a.userId + s.recordTime.substring(0, 4) + s.recordTime.substring(5, 7);
                if (!key.equals(c.string("PtnKey"))) {
                    break;
                }
                String text = s.detail != null ? s.detail : s.memo;
                return new Routes.Answer(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
            }
        }
        return Routes.Answer.text(404, "no such record");
    }
}
