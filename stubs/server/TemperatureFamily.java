// Part of the web-service stand-in (see WebServer): the temperature records (Temperature.asmx),
// versioned like the blood-pressure ones; a sync reports deleted records with Status "D".
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import server.BloodPressureFamily.Records;
import server.BloodPressureFamily.Row;

public final class TemperatureFamily implements Routes.Family {

    public static final class TRecords extends Records {
    }

    /** Seconds the client is told one record takes to download (GetTRecordCountByDate's cost). */
    static final double SECONDS_PER_RECORD = 0.05;

    @Override
    public void register(Routes r) {
        r.soap("Temperature.asmx", "AddRecordV2", this::add);
        r.soap("Temperature.asmx", "UpdateRecordV2", this::update);
        r.soap("Temperature.asmx", "DeleteRecordV2", this::delete);
        r.soap("Temperature.asmx", "GetTRecordVersion", this::version);
        r.soap("Temperature.asmx", "GetTRecordCountByDate", this::count);
        r.soap("Temperature.asmx", "GetTRRecordByDate", this::byDate);
        r.soap("Temperature.asmx", "SyncTRRecord", this::sync);
    }

    public static TRecords records(Account a) {
        return a.part(TRecords.class, TRecords::new);
    }

    /** The uploaded values (degrees Celsius, MeasureType 0 ear / 1 forehead), as the downloads name them. */
    private static Map<String, String> fields(Call c) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put(BloodPressureFamily.TIME_FIELD, BloodPressureFamily.time(c.text("recordTime")));
        f.put("Degrees", c.string("Degrees"));
        f.put("MeasureType", String.valueOf(c.integer("MeasureType", 0)));
        f.put("MeasureUnit", String.valueOf(c.integer("MeasureUnit", 0)));
        f.put("autoMeasure", c.string("autoMeasure"));
        f.put("Memo", c.string("memo"));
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
        f.put("MacAddress", c.string("MacAddress"));
        f.put("DeviceType", c.string("DeviceType"));
        return r.out("serverId", records(a).add(c.store, f).id);
    }

    /** 0 updated; 1 no such record of this account; 2 bad credentials. */
    private Reply update(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2") : records(a).change(c, "serverId", fields(c), "U");
    }

    private Reply delete(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2") : records(a).change(c, "TServerId", Collections.emptyMap(), "D");
    }

    private Reply version(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2").out("Version", "") : c.reply().out("Version", records(a).version);
    }

    /** How many live records of the range the client lacks (strId lists those it has), and the seconds their download takes. */
    private Reply count(Call c) {
        Reply r = c.reply().out("jsonTCount", "0").out("jsonTCost", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        int n = records(a).between(c.text("StartDate"), c.text("EndDate"), c.text("strId")).size();
        return r.out("jsonTCount", n).out("jsonTCost", String.format(Locale.US, "%.2f", n * SECONDS_PER_RECORD));
    }

    /** The record as jsonTR writes it, with its status (A, U or D) and the time of its last change. */
    private static List<Map<String, Object>> json(List<Row> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("RecordTime", row.fields.get(BloodPressureFamily.TIME_FIELD));
            m.put("Memo", row.fields.get("Memo"));
            m.put("autoMeasure", row.fields.get("autoMeasure"));
            m.put("TRId", String.valueOf(row.id));
            m.put("MeasureUnit", row.fields.get("MeasureUnit"));
            m.put("MeasureType", row.fields.get("MeasureType"));
            m.put("Degrees", row.fields.get("Degrees"));
            m.put("Status", row.status);
            m.put("LastUpdate", row.lastUpdate);
            out.add(m);
        }
        return out;
    }

    /** The live records of the range whose ids strId does not list. */
    private Reply byDate(Call c) {
        Reply r = c.reply().out("jsonTR", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        return r.out("jsonTR", Json.write(json(records(a).between(c.text("StartDate"), c.text("EndDate"), c.text("strId")))));
    }

    /** The records changed after Version, deleted ones with Status "D", and the current version. */
    private Reply sync(Call c) {
        Reply r = c.reply().out("jsonSyncTR", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        TRecords records = records(a);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Maxversion", String.valueOf(records.version));
        item.put("jsonTR", Json.write(json(records.since(c.integer("Version", 0)))));
        return r.out("jsonSyncTR", Json.write(Collections.singletonList(item)));
    }
}
