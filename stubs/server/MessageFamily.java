// Part of the web-service stand-in (see WebServer): the care programme's messages to a member
// (Message.asmx), synchronised by the time of their last change, read and deleted by the member.
package server;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MessageFamily implements Routes.Family {

    /** The app keeps its sync time in this zone ("yyyy-MM-dd HH:mm:00", GMT+8). */
    private static final ZoneId ZONE = ZoneId.of("GMT+8");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** One message; status "A" live, "D" deleted; changed is its last change (GMT+8). */
    public static final class Message {
        public final int serverId;
        public final String title;
        public final String content;
        public final String recordDate;
        public String status = "A";
        public int readCount;
        public String changed;

        Message(int serverId, String title, String content) {
            this.serverId = serverId;
            this.title = title;
            this.content = content;
            this.recordDate = now();
            this.changed = recordDate;
        }
    }

    /** One member's messages. */
    public static final class Messages {
        public final List<Message> list = new ArrayList<>();

        public synchronized Message add(Store store, String title, String content) {
            Message m = new Message(store.nextId(), title, content);
            list.add(m);
            return m;
        }

        public Message get(int serverId) {
            for (Message m : list) {
                if (m.serverId == serverId) {
                    return m;
                }
            }
            return null;
        }
    }

    public static Messages messages(Account a) {
        return a.part(Messages.class, Messages::new);
    }

    private static String now() {
        return LocalDateTime.now(ZONE).format(TIME);
    }

    @Override
    public void register(Routes r) {
        r.soap("Message.asmx", "SyncMessageByUser", this::sync);
        r.soap("Message.asmx", "SetMessageRead", c -> mark(c, false));
        r.soap("Message.asmx", "SetMessageDeleted", c -> mark(c, true));
    }

    /** jsonSync: the messages changed at or after the version time, deleted ones included. */
    private Reply sync(Call c) {
        Reply r = c.reply().out("jsonSync", "{\"JsonMessage\":[]}");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        String version = c.string("version");
        List<Map<String, Object>> rows = new ArrayList<>();
        Messages messages = messages(a);
        synchronized (messages) {
            for (Message m : messages.list) {
                if (m.changed.compareTo(version) >= 0) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("Title", m.title);
                    row.put("Content", m.content);
                    row.put("RecordDate", m.recordDate);
                    row.put("UpdateStatus", m.status);
                    row.put("ServerId", m.serverId);
                    row.put("ReadCount", m.readCount);
                    rows.add(row);
                }
            }
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("JsonMessage", rows);
        return r.out("jsonSync", Json.write(json));
    }

    /** Marks each message of serverIdList (a JSON array) read or deleted; 1 when the list is not one. */
    private Reply mark(Call c, boolean delete) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Object ids;
        try {
            ids = Json.parse(c.string("serverIdList"));
        } catch (RuntimeException e) {
            ids = null;
        }
        if (!(ids instanceof List)) {
            return c.reply().code("1");
        }
        Messages messages = messages(a);
        synchronized (messages) {
            for (Object id : (List<?>) ids) {
                Message m = id instanceof Number ? messages.get(((Number) id).intValue()) : null;
                if (m != null) {
                    if (delete) {
                        m.status = "D";
                    } else {
                        m.readCount++;
                    }
                    m.changed = now();
                }
            }
        }
        return c.reply();
    }
}
