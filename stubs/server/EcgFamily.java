// Part of the web-service stand-in (see WebServer): the ECG box's records. HRV.asmx keeps the
// six-index recordings and analyses each one as it arrives (HrvAnalysis) into index results and a
// composite row; ECG.asmx keeps the breathing-training sessions (scored on arrival) and the older
// heart-rate records. Every kind is versioned per member, so a client syncs what changed since the
// version it holds.
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public final class EcgFamily implements Routes.Family {

    @Override
    public void register(Routes r) {
        r.soap("HRV.asmx", "AddIndexRecordV4", this::addIndexRecord);
        r.soap("HRV.asmx", "GetIndexRecordVersionV2", c -> version(c, d -> d.recordVersion));
        r.soap("HRV.asmx", "GetIndexRecordByDateV2", c -> byDate(c, d -> d.records, "jsonIndex", EcgFamily::indexRow));
        r.soap("HRV.asmx", "SyncIndexRecordV2",
                c -> sync(c, d -> d.records, d -> d.recordVersion, "jsonSyncIndex", "jsonIndex", EcgFamily::indexRow));
        r.soap("HRV.asmx", "GetIndexResultVersionV2", c -> version(c, d -> d.analysisVersion));
        r.soap("HRV.asmx", "GetIndexResultByDateV2", c -> byDate(c, d -> d.results, "jsonIndexResult", EcgFamily::resultRow));
        r.soap("HRV.asmx", "SyncIndexResultV2",
                c -> sync(c, d -> d.results, d -> d.analysisVersion, "jsonSyncIndexResult", "jsonIndexResult", EcgFamily::resultRow));
        r.soap("HRV.asmx", "GetMeasCompositeIndexByDateV2",
                c -> byDate(c, d -> d.composites, "jsonMeasCompositeIndex", EcgFamily::compositeRow));
        r.soap("HRV.asmx", "SyncMeasCompositeIndexV2",
                c -> sync(c, d -> d.composites, d -> d.analysisVersion, "jsonSyncMeasCompositeIndex", "jsonMCIResult", EcgFamily::compositeRow));

        r.soap("ECG.asmx", "AddECGBreathRecordV2", this::addBreathRecord);
        r.soap("ECG.asmx", "GetECGBreathRecordCountByDate", c -> countByDate(c, d -> d.breaths, "jsonECGBreathCount", "jsonECGBreathCost"));
        r.soap("ECG.asmx", "GetECGBreathRecord", c -> byDate(c, d -> d.breaths, "jsonECGBreath", EcgFamily::breathRow));

        r.soap("ECG.asmx", "AddECGHRRecord", c -> saveHeartRecord(c, false));
        r.soap("ECG.asmx", "UpdateECGHRRecord", c -> saveHeartRecord(c, true));
        r.soap("ECG.asmx", "GetECGHRRecordVersion", c -> version(c, d -> d.heartVersion));
        r.soap("ECG.asmx", "GetECGHRRecordCountByVersion", this::heartCountByVersion);
        r.soap("ECG.asmx", "GetECGHRRecordCountByDate", c -> countByDate(c, d -> d.hearts, "jsonECGHRCount", "jsonECGHRCost"));
        r.soap("ECG.asmx", "GetECGHRRecordByDate", c -> byDate(c, d -> d.hearts, "jsonECGHR", EcgFamily::heartRow));
        r.soap("ECG.asmx", "SyncECGHRRecord",
                c -> sync(c, d -> d.hearts, d -> d.heartVersion, "jsonSyncECGHR", "jsonECGHR", EcgFamily::heartRow));
    }

    /** Seconds the client is told one record takes to download. */
    static final double COST_PER_RECORD = 0.2;

    private static final DateTimeFormatter SERVER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One kept row: server id, record time, version of its last change, A/U/D, and its fields. */
    public static final class Row {
        public final int id;
        public LocalDateTime time;
        public int version;
        public String status = "A";
        public final Map<String, String> fields = new LinkedHashMap<>();

        Row(int id, LocalDateTime time) {
            this.id = id;
            this.time = time;
        }

        public String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }
    }

    /** One member's ECG data. */
    public static final class Data {
        public final List<Row> records = new ArrayList<>();
        public final List<Row> results = new ArrayList<>();
        public final List<Row> composites = new ArrayList<>();
        public final List<Row> breaths = new ArrayList<>();
        public final List<Row> hearts = new ArrayList<>();
        public int recordVersion;
        /** Index results and composite rows share one version: both come from one analysis. */
        public int analysisVersion;
        public int heartVersion;
    }

    public static Data data(Account a) {
        return a.part(Data.class, Data::new);
    }

    /** "2025-01-31T08:00:00" (also with a space); null when it cannot be read. */
    static LocalDateTime time(String text) {
        try {
            return LocalDateTime.parse(text.trim().replace(' ', 'T'));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String serverTime(LocalDateTime t) {
        return t.format(SERVER_TIME);
    }

    /** The member's age in whole years from the registered birthday; 30 when unknown. */
    static int age(Account a) {
        try {
            LocalDate birthday = LocalDate.parse(a.birthday.substring(0, 10));
            return java.time.Period.between(birthday, LocalDate.now()).getYears();
        } catch (RuntimeException e) {
            return 30;
        }
    }

    // ---- the generic shapes ----

    private Reply version(Call c, Function<Data, Integer> version) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("Version", "");
        }
        return c.reply().out("Version", version.apply(data(a)));
    }

    /** The ids in the comma list strId (the rows the client already holds). */
    private static Set<Integer> held(Call c) {
        Set<Integer> ids = new HashSet<>();
        for (String s : c.string("strId").split(",")) {
            try {
                ids.add(Integer.parseInt(s.trim()));
            } catch (NumberFormatException e) {
                // blank
            }
        }
        return ids;
    }

    /** Rows with StartDate <= time <= EndDate that the client does not hold, oldest first. */
    private static List<Row> inRange(Call c, List<Row> rows) {
        LocalDateTime start = time(c.string("StartDate"));
        LocalDateTime end = time(c.string("EndDate"));
        Set<Integer> held = held(c);
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if ((start == null || !row.time.isBefore(start)) && (end == null || !row.time.isAfter(end)) && !held.contains(row.id)) {
                found.add(row);
            }
        }
        found.sort((x, y) -> x.time.compareTo(y.time));
        return found;
    }

    private Reply byDate(Call c, Function<Data, List<Row>> rows, String out, Function<Row, Map<String, Object>> shape) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out(out, "[]");
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Row row : inRange(c, rows.apply(data(a)))) {
            list.add(shape.apply(row));
        }
        return c.reply().out(out, Json.write(list));
    }

    private Reply countByDate(Call c, Function<Data, List<Row>> rows, String countOut, String costOut) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out(countOut, "0").out(costOut, "0");
        }
        int count = inRange(c, rows.apply(data(a))).size();
        return c.reply().out(countOut, count).out(costOut, count * COST_PER_RECORD);
    }

    /** [{"Maxversion": the current version, inner: "[rows changed after Version]"}]. */
    private Reply sync(Call c, Function<Data, List<Row>> rows, Function<Data, Integer> version, String out, String inner,
            Function<Row, Map<String, Object>> shape) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out(out, "[]");
        }
        Data d = data(a);
        int since = c.integer("Version", 0);
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Row row : rows.apply(d)) {
            if (row.version > since) {
                changed.add(shape.apply(row));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Maxversion", String.valueOf(version.apply(d)));
        answer.put(inner, Json.write(changed));
        return c.reply().out(out, Json.write(Collections.singletonList(answer)));
    }

    // ---- HRV.asmx ----

    /** Keeps the recording (with its raw data) and analyses its R-R intervals. */
    private Reply addIndexRecord(Call c) {
        Reply r = c.reply().out("ServerId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        LocalDateTime t = time(c.string("RecordTime"));
        if (t == null) {
            return r.code("1");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : new String[] {"Type", "R2r", "MacAddress", "Memo", "AppInfo", "RawData"}) {
            fields.put(name, c.string(name));
        }
        return r.out("ServerId", addIndexRecord(c.store, a, t, fields).id);
    }

    /**
     * Keeps a six-index recording (fields by the AddIndexRecordV4 parameter names: Type, R2r,
     * MacAddress, Memo, AppInfo, RawData) under a new version and analyses it, as an upload from
     * any of the member's devices does.
     */
    public static Row addIndexRecord(Store store, Account a, LocalDateTime time, Map<String, String> fields) {
        Data d = data(a);
        Row record = new Row(store.nextId(), time);
        record.fields.putAll(fields);
        record.fields.put("LastUpdate", serverTime(LocalDateTime.now()));
        record.version = ++d.recordVersion;
        d.records.add(record);
        analyse(store, d, record, age(a));
        return record;
    }

    /** The index results and the composite row of one recording, under one new analysis version. */
    static void analyse(Store store, Data d, Row record, int age) {
        HrvAnalysis hrv = HrvAnalysis.of(HrvAnalysis.intervals(record.get("R2r")), age);
        if (hrv == null) {
            return;
        }
        int version = ++d.analysisVersion;
        for (HrvAnalysis.Index index : hrv.indices()) {
            Row result = new Row(store.nextId(), record.time);
            result.version = version;
            result.fields.put("IndexID", String.valueOf(record.id));
            result.fields.put("IndexParamTypeID", String.valueOf(index.type));
            result.fields.put("IndexTypeName", index.name);
            result.fields.put("IndexName", index.level);
            result.fields.put("IndexValue", String.valueOf(index.value));
            result.fields.put("IndexUnit", "");
            d.results.add(result);
        }
        Row composite = new Row(record.id, record.time);
        composite.version = version;
        composite.fields.put("IndexID", String.valueOf(record.id));
        composite.fields.put("Type", record.get("Type"));
        for (Map.Entry<String, Object> e : hrv.composite().entrySet()) {
            composite.fields.put(e.getKey(), String.valueOf(e.getValue()));
        }
        d.composites.add(composite);
    }

    private static Map<String, Object> indexRow(Row row) {
        Map<String, Object> m = new LinkedHashMap<>();
        if ("D".equals(row.status)) {
            // The client reads a deleted row's id under this spelling.
            m.put("IndexId", String.valueOf(row.id));
            m.put("Status", "D");
            return m;
        }
        m.put("IndexID", String.valueOf(row.id));
        m.put("Type", row.get("Type"));
        m.put("R2r", row.get("R2r"));
        m.put("MacAddress", row.get("MacAddress"));
        m.put("Memo", row.get("Memo"));
        m.put("Status", row.status);
        m.put("LastUpdate", row.get("LastUpdate"));
        m.put("RecordTime", serverTime(row.time));
        return m;
    }

    private static Map<String, Object> resultRow(Row row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("IndexResultID", String.valueOf(row.id));
        m.putAll(row.fields);
        m.put("RecordTime", serverTime(row.time));
        return m;
    }

    private static Map<String, Object> compositeRow(Row row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("MeasurementCompositeIndexID", String.valueOf(row.id));
        m.putAll(row.fields);
        m.put("RecordTime", serverTime(row.time));
        return m;
    }

    // ---- ECG.asmx: breathing training ----

    /** Keeps the session and answers its id, RSA score and figure (reJson). */
    private Reply addBreathRecord(Call c) {
        Reply r = c.reply().out("reJson", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        LocalDateTime t = time(c.string("recordTime"));
        if (t == null) {
            return r.code("1");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : new String[] {"recordLevel", "trainingTime", "trainingPlan", "avgHR", "maxHR", "minHR", "fullR2r",
                "macAddress", "memo", "appInfo"}) {
            fields.put(name, c.string(name));
        }
        Row row = addBreathRecord(c.store, a, t, fields);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ServerId", row.id);
        answer.put("RSAScore", row.get("RSAScore"));
        answer.put("FigureImg", row.get("FigureImg"));
        return r.out("reJson", Json.write(answer));
    }

    /**
     * Keeps a breathing session (fields by the AddECGBreathRecordV2 parameter names) and scores it:
     * the RSA score from its R-R intervals and the plan's breath length, and its figure.
     */
    public static Row addBreathRecord(Store store, Account a, LocalDateTime time, Map<String, String> fields) {
        Row row = new Row(store.nextId(), time);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Kept under the names GetECGBreathRecord answers with: avgHR as AvgHR and so on.
            row.fields.put(e.getKey().substring(0, 1).toUpperCase() + e.getKey().substring(1), e.getValue());
        }
        Map<String, Object> plan = plan(row.get("TrainingPlan"));
        double breath = number(plan.get("InspiratoryTime")) + number(plan.get("HoldTime")) + number(plan.get("ExhalationTime"));
        List<Integer> rr = HrvAnalysis.intervals(row.get("FullR2r"));
        row.fields.put("RSAScore", String.valueOf(HrvAnalysis.rsaScore(rr, breath)));
        row.fields.put("FigureImg", Base64.getEncoder().encodeToString(HrvAnalysis.figure(rr)));
        data(a).breaths.add(row);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> plan(String json) {
        try {
            Object o = Json.parse(json);
            if (o instanceof Map) {
                return (Map<String, Object>) o;
            }
        } catch (RuntimeException e) {
            // no plan
        }
        return Collections.emptyMap();
    }

    private static double number(Object o) {
        try {
            return Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> breathRow(Row row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ECGBreathId", String.valueOf(row.id));
        for (String name : Arrays.asList("RecordLevel", "TrainingTime", "AvgHR", "MaxHR", "MinHR", "Memo", "MacAddress",
                "RSAScore", "FigureImg")) {
            m.put(name, row.get(name));
        }
        m.put("RecordTime", serverTime(row.time));
        m.put("Status", row.status);
        Map<String, Object> plan = plan(row.get("TrainingPlan"));
        for (String name : Arrays.asList("InspiratoryTime", "ExhalationTime", "HoldTime", "CyclesTimes")) {
            if (plan.containsKey(name)) {
                m.put(name, plan.get(name));
            }
        }
        return m;
    }

    // ---- ECG.asmx: heart-rate records ----

    /** Add (new id) or update (ECGHRId) a heart-rate record; either way a new version. */
    private Reply saveHeartRecord(Call c, boolean update) {
        Reply r = c.reply().out("ServerId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        LocalDateTime t = time(c.string("RecordTime"));
        if (t == null) {
            return r.code("1");
        }
        Data d = data(a);
        Row row = null;
        if (update) {
            int id = c.integer("ECGHRId", -1);
            for (Row h : d.hearts) {
                if (h.id == id) {
                    row = h;
                }
            }
            if (row == null) {
                return r.code("1");
            }
            row.time = t;
            row.status = "U";
        } else {
            row = new Row(c.store.nextId(), t);
            row.fields.put("MacAddress", c.string("MacAddress"));
            d.hearts.add(row);
        }
        for (String name : new String[] {"Heartbeat", "Pressure", "VitalityAge", "EmoIndex", "Memo", "AppInfo"}) {
            row.fields.put(name, c.string(name));
        }
        row.version = ++d.heartVersion;
        return r.out("ServerId", row.id);
    }

    private Reply heartCountByVersion(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("jsonECGHRCount", "0").out("jsonECGHRCost", "0");
        }
        int since = c.integer("Version", 0);
        int count = 0;
        for (Row row : data(a).hearts) {
            if (row.version > since) {
                count++;
            }
        }
        return c.reply().out("jsonECGHRCount", count).out("jsonECGHRCost", count * COST_PER_RECORD);
    }

    private static Map<String, Object> heartRow(Row row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ECGHRId", String.valueOf(row.id));
        for (String name : Arrays.asList("Heartbeat", "Pressure", "VitalityAge", "EmoIndex", "MacAddress", "Memo")) {
            m.put(name, row.get(name));
        }
        m.put("RecordTime", serverTime(row.time));
        m.put("Status", row.status);
        return m;
    }
}
