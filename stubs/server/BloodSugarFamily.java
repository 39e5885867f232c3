// Part of the web-service stand-in (see WebServer): the blood-glucose records (BloodSugar.asmx, and
// their download and sync in HistoryRecord.asmx), versioned like the blood-pressure ones.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.BloodPressureFamily.Records;
import server.BloodPressureFamily.Row;

public final class BloodSugarFamily implements Routes.Family {

    public static final class BsRecords extends Records {
    }

    @Override
    public void register(Routes r) {
        r.soap("BloodSugar.asmx", "AddRecordV2", this::add);
        r.soap("BloodSugar.asmx", "UpdateRecordV2", this::update);
        r.soap("BloodSugar.asmx", "DeleteRecordV2", this::delete);
        r.soap("BloodSugar.asmx", "GetBSRecordVersion", this::version);
        r.soap("HistoryRecord.asmx", "GetSugarRecordV2", this::byDate);
        r.soap("HistoryRecord.asmx", "SyncBSRecord", this::sync);
    }

    public static BsRecords records(Account a) {
        return a.part(BsRecords.class, BsRecords::new);
    }

    /** The uploaded values, as the download replies name them (typeId is the measure period). */
    private static Map<String, String> fields(Call c) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put(BloodPressureFamily.TIME_FIELD, BloodPressureFamily.time(c.text("recordTime")));
        f.put("BSType#", String.valueOf(c.integer("typeId", 0)));
        f.put("Consistency", c.string("consistency"));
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
        return a == null ? c.reply().code("2") : records(a).change(c, "bSServerId", Collections.emptyMap(), "D");
    }

    private Reply version(Call c) {
        Account a = c.account();
        return a == null ? c.reply().code("2").out("Version", "") : c.reply().out("Version", records(a).version);
    }

    /** The record as jsonSugar writes it, with its status (A, U or D) and the time of its last change. */
    private static List<Map<String, Object>> json(List<Row> rows) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("RecordTime", row.fields.get(BloodPressureFamily.TIME_FIELD));
            m.put("BSType#", row.fields.get("BSType#"));
            m.put("Consistency", row.fields.get("Consistency"));
            m.put("Memo", row.fields.get("Memo"));
            m.put("BloodSugarID", String.valueOf(row.id));
            m.put("Status", row.status);
            m.put("autoMeasure", row.fields.get("autoMeasure"));
            m.put("LastUpdate", row.lastUpdate);
            out.add(m);
        }
        return out;
    }

    private Reply byDate(Call c) {
        Reply r = c.reply().out("jsonSugar", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        return r.out("jsonSugar", Json.write(json(records(a).between(c.text("StartDate"), c.text("EndDate"), null))));
    }

    /** The records changed after version, deleted ones with Status "D", and the current version. */
    private Reply sync(Call c) {
        Reply r = c.reply().out("jsonSyncBS", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        BsRecords records = records(a);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("Maxversion", String.valueOf(records.version));
        item.put("jsonSugar", Json.write(json(records.since(c.integer("version", 0)))));
        return r.out("jsonSyncBS", Json.write(Collections.singletonList(item)));
    }
}
