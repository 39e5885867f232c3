// Part of the web-service stand-in (see WebServer): the weight and body-composition records
// (Measurement.asmx add, update, delete) and their version sync (HistoryRecord.asmx SyncMRecord).
package server;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each account keeps its records in a {@link Records} part. Every add, update or delete takes the
 * account's next version; a delete keeps the record with Status "D" so that a sync passes it on.
 * Body fat and water are kept in percent as sent and handed out as fractions. After each change
 * the plan's current values (Cur*) follow the newest record.
 */
public final class WeightFamily implements Routes.Family {

    /** One record: its values by the sync's element names (CreateDate, Weight, BodyFat, ...). */
    public static final class Weight {
        public final int id;
        public final Map<String, String> values = new LinkedHashMap<>();
        /** "A" added, "U" updated, "D" deleted. */
        public String status = "A";
        public int version;
        public String lastUpdate = "";

        Weight(int id) {
            this.id = id;
        }
    }

    /** One account's records, by server id in the order added, and the last version given out. */
    public static final class Records {
        public final Map<Integer, Weight> byId = new LinkedHashMap<>();
        public int version;
    }

    /** The account's records (made on first use). */
    public static Records of(Account a) {
        return a.part(Records.class, Records::new);
    }

    /**
     * Stores a record as a scale on another phone would: measured at "yyyy-MM-dd HH:mm:ss", then
     * value name/value pairs (Weight, BodyFat in percent, BMR, ...); the others are "".
     */
    public static Weight put(Store store, Account a, String createDate, String... namesAndValues) {
        Weight w = new Weight(store.nextId());
        w.values.put("CreateDate", createDate);
        for (String[] v : VALUES) {
            w.values.put(v[1], "");
        }
        for (String key : BODY_INFO) {
            w.values.put(key, "");
        }
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            w.values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        of(a).byId.put(w.id, w);
        changed(a, w, "A");
        return w;
    }

    /** Changes a record's values as UpdateRecordV5 from another phone would. */
    public static void update(Account a, Weight w, String... namesAndValues) {
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            w.values.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        changed(a, w, "U");
    }

    /** Deletes a record as DeleteRecordV2 from another phone would. */
    public static void remove(Account a, Weight w) {
        changed(a, w, "D");
    }

    /** Request parameter → record value. */
    private static final String[][] VALUES = {{"weight", "Weight"}, {"bodyFat", "BodyFat"},
            {"waistline", "Waistline"}, {"buttocks", "Buttocks"}, {"RateOfBone", "RateOfBone"},
            {"SoftLeanMass", "SoftLeanMass"}, {"TotalBodyWater", "TotalBodyWater"}, {"Impedance", "Impedance"},
            {"BMR", "BMR"}, {"VisceralFat", "VisceralFat"}, {"PhysicalAge", "PhysicalAge"},
            {"MacAddress", "MacAddress"}, {"DeviceType", "DeviceType"}, {"autoMeasure", "autoMeasure"},
            {"Place", "Place"}, {"Protein", "Protein"}};
    /** JsonData's values. */
    private static final String[] BODY_INFO = {"BodyFatWeight", "Metabolism", "SoftLeanMassRate"};
    /** Plan element suffix → record value, for the plan's Cur* values. */
    private static final String[][] CURRENT = {{"Weight", "Weight"}, {"BodyFat", "BodyFat"},
            {"Waistline", "Waistline"}, {"Buttocks", "Buttocks"}};
    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    @Override
    public void register(Routes r) {
        r.soap("Measurement.asmx", "AddRecord_L10NV2", this::add);
        r.soap("Measurement.asmx", "AddRecordV7", this::add);
        r.soap("Measurement.asmx", "UpdateRecordV5", this::update);
        r.soap("Measurement.asmx", "DeleteRecordV2", this::delete);
        r.soap("HistoryRecord.asmx", "SyncMRecord", this::sync);
    }

    /** 0 with the new record's serverId; 2 bad credentials. */
    private Reply add(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("serverId", "");
        }
        Weight w = new Weight(c.store.nextId());
        of(a).byId.put(w.id, w);
        store(c, a, w, "A");
        return c.reply().out("serverId", w.id);
    }

    /** 0 updated; 1 no such record (or deleted); 2 bad credentials. */
    private Reply update(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Weight w = of(a).byId.get(c.integer("WeightId", -1));
        if (w == null || w.status.equals("D")) {
            return c.reply().code("1");
        }
        store(c, a, w, "U");
        return c.reply();
    }

    /** 0 deleted (also when it already was); 1 no such record; 2 bad credentials. */
    private Reply delete(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Weight w = of(a).byId.get(c.integer("MServerId", -1));
        if (w == null) {
            return c.reply().code("1");
        }
        if (!w.status.equals("D")) {
            changed(a, w, "D");
        }
        return c.reply();
    }

    /**
     * jsonSyncM = [{Maxversion, jsonWeight: the records changed after the given version, as JSON
     * text}]; "[]" inside when none changed.
     */
    private Reply sync(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("jsonSyncM", "[]");
        }
        Records records = of(a);
        int since = c.integer("version", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Weight w : records.byId.values()) {
            if (w.version > since) {
                rows.add(row(a, w));
            }
        }
        Map<String, Object> sync = new LinkedHashMap<>();
        sync.put("Maxversion", String.valueOf(records.version));
        sync.put("jsonWeight", Json.write(rows));
        return c.reply().out("jsonSyncM", Json.write(Collections.singletonList(sync)));
    }

    /** Takes the call's values into the record, "" for those not sent. */
    private static void store(Call c, Account a, Weight w, String status) {
        w.values.put("CreateDate", serverTime(c.string("measureDate")));
        for (String[] v : VALUES) {
            w.values.put(v[1], c.string(v[0]).trim());
        }
        for (String key : BODY_INFO) {
            w.values.put(key, "");
        }
        for (Map<String, Object> info : Json.objects(c.text("JsonData"))) {
            for (String key : BODY_INFO) {
                if (info.get(key) != null) {
                    w.values.put(key, String.valueOf(info.get(key)));
                }
            }
        }
        changed(a, w, status);
    }

    private static void changed(Account a, Weight w, String status) {
        Records records = of(a);
        w.status = status;
        w.version = ++records.version;
        w.lastUpdate = LocalDateTime.now().format(SERVER_TIME);
        followNewest(a);
    }

    /**
     * The plan's Cur* values: the first (Ft) ones, replaced by each value above 0 of the records
     * not deleted, oldest measurement first (body fat as a fraction).
     */
    private static void followNewest(Account a) {
        if (a.plan == null) {
            return;
        }
        List<Weight> kept = new ArrayList<>();
        for (Weight w : of(a).byId.values()) {
            if (!w.status.equals("D")) {
                kept.add(w);
            }
        }
        kept.sort(Comparator.comparing(w -> w.values.get("CreateDate")));
        for (String[] cur : CURRENT) {
            String value = a.plan.get("Ft" + cur[0]);
            for (Weight w : kept) {
                String v = w.values.get(cur[1]);
                if (number(v).signum() > 0) {
                    value = cur[1].equals("BodyFat") ? fraction(v) : v;
                }
            }
            a.plan.put("Cur" + cur[0], value);
        }
    }

    /** A record as the sync hands it out. */
    private static Map<String, Object> row(Account a, Weight w) {
        Map<String, String> v = w.values;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("CreateDate", v.get("CreateDate"));
        row.put("Weight", v.get("Weight"));
        row.put("BodyFat", fraction(v.get("BodyFat")));
        row.put("BMI", bmi(a, v.get("Weight")));
        row.put("Waistline", v.get("Waistline"));
        row.put("Buttocks", v.get("Buttocks"));
        row.put("RateOfBone", v.get("RateOfBone"));
        row.put("SoftLeanMass", v.get("SoftLeanMass"));
        row.put("TotalBodyWater", fraction(v.get("TotalBodyWater")));
        row.put("MeasurementId", String.valueOf(w.id));
        row.put("BMR", v.get("BMR"));
        row.put("Status", w.status);
        row.put("autoMeasure", v.get("autoMeasure"));
        row.put("LastUpdate", w.lastUpdate);
        row.put("PhysicalAge", v.get("PhysicalAge"));
        row.put("VisceralFat", v.get("VisceralFat"));
        row.put("Protein", v.get("Protein"));
        for (String key : BODY_INFO) {
            row.put(key, v.get(key));
        }
        return row;
    }

    /** weight / (plan height in m)², one decimal; "" without a plan height or a weight. */
    static String bmi(Account a, String weight) {
        BigDecimal height = number(a.plan == null ? null : a.plan.get("Height"));
        BigDecimal kg = number(weight);
        if (height.signum() <= 0 || kg.signum() <= 0) {
            return "";
        }
        double m = height.doubleValue() / 100;
        return BigDecimal.valueOf(kg.doubleValue() / (m * m)).setScale(1, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    /** A percent as a fraction ("22.5" → "0.225"); "" stays "". */
    static String fraction(String percent) {
        if (percent == null || percent.trim().isEmpty()) {
            return "";
        }
        return number(percent).movePointLeft(2).stripTrailingZeros().toPlainString();
    }

    private static BigDecimal number(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    /** "2024/05/06T07:08:09.123" or "2024-05-06T07:08" → "2024-05-06 07:08:09" / "2024-05-06 07:08:00". */
    private static String serverTime(String measureDate) {
        String s = measureDate.trim().replace('/', '-').replace('T', ' ');
        int dot = s.indexOf('.');
        if (dot > 0) {
            s = s.substring(0, dot);
        }
        return s.length() == 16 ? s + ":00" : s;
    }
}
