// Part of the web-service stand-in (see WebServer): the blood-pressure records (BloodPreasure.asmx),
// kept per account with a version that grows on every add, update and delete.
package server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BloodPressureFamily implements Routes.Family {

    /** One kind of record of one account: rows by server id, each stamped with the version of its last change. */
    public static class Records {
        public final Map<Integer, Row> rows = new LinkedHashMap<>();
        public int version;

        public Row add(Store store, Map<String, String> fields) {
            Row row = new Row(store.nextId());
            rows.put(row.id, row);
            return change(row, fields, "A");
        }

        /** The row changed or marked deleted; "U" for an update. */
        public Row change(Row row, Map<String, String> fields, String status) {
            row.fields.putAll(fields);
            row.status = status;
            row.version = ++version;
            row.lastUpdate = LocalDateTime.now().format(TIME);
            return row;
        }

        /** Changes the live row that the parameter idParam names: 0 done; 1 no such record of this account. */
        Reply change(Call c, String idParam, Map<String, String> fields, String status) {
            Row row = live(c.string(idParam));
            if (row == null) {
                return c.reply().code("1");
            }
            change(row, fields, status);
            return c.reply();
        }

        /** The row with this server id (text) that is not deleted, or null. */
        Row live(String id) {
            try {
                Row row = rows.get(Integer.parseInt(id.trim()));
                return row == null || row.deleted() ? null : row;
            } catch (RuntimeException e) {
                return null;
            }
        }

        /** Live rows whose time lies in [start, end] (any of the client's time forms) and whose id is not excluded. */
        List<Row> between(String start, String end, String excludedIds) {
            List<String> excluded = Arrays.asList(excludedIds == null ? new String[0] : excludedIds.split(","));
            String from = time(start);
            String to = time(end);
            List<Row> out = new ArrayList<>();
            for (Row row : rows.values()) {
                String t = row.fields.get(TIME_FIELD);
                if (!row.deleted() && t.compareTo(from) >= 0 && t.compareTo(to) <= 0
                        && !excluded.contains(String.valueOf(row.id))) {
                    out.add(row);
                }
            }
            return out;
        }

        /** Rows changed after the given version (deleted ones too), oldest change first. */
        List<Row> since(int after) {
            List<Row> out = new ArrayList<>();
            for (Row row : rows.values()) {
                if (row.version > after) {
                    out.add(row);
                }
            }
            out.sort((a, b) -> Integer.compare(a.version, b.version));
            return out;
        }
    }

    public static final class Row {
        public final int id;
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String status;
        public int version;
        public String lastUpdate;

        Row(int id) {
            this.id = id;
        }

        boolean deleted() {
            return "D".equals(status);
        }
    }

    public static final class BpRecords extends Records {
    }

    /** The field holding the normalised record time, "yyyy-MM-dd HH:mm:ss". */
    static final String TIME_FIELD = "RecordTime";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The client's times ("yyyy-MM-ddTHH:mm", "...:ss" or "...:ss.SSS", or with slashes and a
     * space) as "yyyy-MM-dd HH:mm:ss"; "" for none.
     */
    static String time(String text) {
        if (text == null) {
            return "";
        }
        String t = text.trim().replace('T', ' ').replace('/', '-');
        if (t.length() == 16) {
            t += ":00";
        }
        return t.length() > 19 ? t.substring(0, 19) : t;
    }

    @Override
    public void register(Routes r) {
        r.soap("BloodPreasure.asmx", "AddRecordV4", this::add);
        r.soap("BloodPreasure.asmx", "UpdateRecordV3", this::update);
        r.soap("BloodPreasure.asmx", "DeleteRecordV2", this::delete);
        r.soap("BloodPreasure.asmx", "GetBloodPressureByDate", this::byDate);
        r.soap("BloodPreasure.asmx", "GetBPRecordVersion", this::version);
        r.soap("BloodPreasure.asmx", "SyncBloodPressure", this::sync);
    }

    public static BpRecords records(Account a) {
        return a.part(BpRecords.class, BpRecords::new);
    }

    /** The uploaded values, as the download replies name them. */
    private static Map<String, String> fields(Call c) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put(TIME_FIELD, time(c.text("recordTime")));
        f.put("Systolic", c.string("systolic"));
        f.put("Diastolic", c.string("diastolic"));
        f.put("Pulse", c.string("pulse"));
        f.put("Memo", c.string("memo"));
        f.put("autoMeasure", c.string("autoMeasure"));
        return f;
    }

    /** 0 with the new record's serverId; 2 bad credentials. */
    private Reply add(Call c) {
        Reply r = c.reply().out("serverId", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Map<String, String> f = fields(c);
        f.put("irregularPulseDetectionFlag", c.string("irregularPulseDetectionFlag"));
        f.put("MacAddress", c.string("MacAddress"));
        f.put("DeviceType", c.string("DeviceType"));
        f.put("AVI", "");
        f.put("API", "");
        return r.out("serverId", records(a).add(c.store, f).id);
    }

    /** 0 updated; 1 no such record of this account; 2 bad credentials. */
    private Reply update(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2") : records(a).change(c, "serverId", fields(c), "U");
    }

    private Reply delete(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2") : records(a).change(c, "bPServerId", Collections.emptyMap(), "D");
    }

    /** The record as jsonBP writes it (the client swaps "-" for "/" in RecordTime). */
    private static Map<String, Object> json(Row row) {
        Map<String, Object> m = new LinkedHashMap<>(row.fields);
        m.put("BloodPressureID", String.valueOf(row.id));
        return m;
    }

    private static List<Map<String, Object>> json(List<Row> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : rows) {
            out.add(json(row));
        }
        return out;
    }

    private Reply byDate(Call c) {
        Reply r = c.reply().out("jsonBP", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        List<Row> rows = records(a).between(c.text("StartDate"), c.text("EndDate"), c.text("strId"));
        return r.out("jsonBP", Json.write(json(rows)));
    }

    private Reply version(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2").out("Version", "") : c.reply().out("Version", records(a).version);
    }

    /**
     * The records changed after Version, with the current version. The client takes every row it
     * gets as live, so deleted records are left out: a record deleted elsewhere stays on this
     * install, and one added and deleted elsewhere never reaches it.
     */
    private Reply sync(Call c) {
        Reply r = c.reply().out("jsonSyncBP", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        BpRecords records = records(a);
        List<Row> live = new ArrayList<>();
        for (Row row : records.since(c.integer("Version", 0))) {
            if (!row.deleted()) {
                live.add(row);
            }
        }
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Maxversion", String.valueOf(records.version));
        item.put("jsonBP", Json.write(json(live)));
        return r.out("jsonSyncBP", Json.write(Collections.singletonList(item)));
    }
}
