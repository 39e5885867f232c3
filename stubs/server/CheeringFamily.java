// Part of the web-service stand-in (see WebServer): the cheering groups (Cheering.asmx): groups made
// and joined with their password, the members' profiles and progress, the group's messages with
// their marks and replies, and the step ranking.
package server;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Every change (a member joining or leaving, a message, a mark, a reply) is stamped with the
 * server's time; a list call with LastUpdated gives what changed at or after it, and its LastUpdate
 * is the time of the answer. Times are "yyyy-MM-ddTHH:mm:ss.SSS" (the client's defaults drop the
 * fraction).
 */
public final class CheeringFamily implements Routes.Family {

    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

    /** One member of a group: "A" in it, "D" left; stamped at the last change. */
    public static final class Member {
        public final Account account;
        public String joinState = "A";
        public String joined;
        public String changed;

        Member(Account account, String now) {
            this.account = account;
            joined = changed = now;
        }
    }

    public static final class Group {
        public final String groupIdF;
        public final String name;
        /** Plain text; the client gets it encrypted. */
        public final String pwd;
        public final String createDate;
        /** By lower-case account name, in the order joined. */
        public final Map<String, Member> members = new LinkedHashMap<>();
        /** Stamp of the last join or leave. */
        public String changed;

        Group(String groupIdF, String name, String pwd, String now) {
            this.groupIdF = groupIdF;
            this.name = name;
            this.pwd = pwd;
            this.createDate = now;
            this.changed = now;
        }

        public Member member(Account a) {
            Member m = members.get(a.name.toLowerCase(Locale.ROOT));
            return m != null && m.joinState.equals("A") ? m : null;
        }
    }

    /** A reply to a message; a mark (markType 40, 41, 42) is kept as one too. */
    public static final class Answer {
        public final Account sender;
        public final String message;
        public final String createDate;

        Answer(Account sender, String message, String createDate) {
            this.sender = sender;
            this.message = message;
            this.createDate = createDate;
        }
    }

    public static final class Message {
        public final int messId;
        public final Group group;
        public final Account sender;
        public final String text;
        public final String createDate;
        /** Mark type (40, 41, 42) → the lower-case names of those who gave it. */
        public final Map<Integer, Set<String>> marks = new LinkedHashMap<>();
        public final List<Answer> replies = new ArrayList<>();
        /** Stamp of the message, its last mark or reply. */
        public String changed;

        Message(int messId, Group group, Account sender, String text, String now) {
            this.messId = messId;
            this.group = group;
            this.sender = sender;
            this.text = text;
            this.createDate = now;
            this.changed = now;
            for (int type = 40; type <= 42; type++) {
                marks.put(type, new LinkedHashSet<>());
            }
        }
    }

    /** Server-wide: the groups by id and the messages in the order posted. */
    public static final class Groups {
        public final Map<String, Group> byId = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();
        private final Random random = new Random();

        /** A new group made by the account, which is its first member. */
        public Group create(Store store, Account founder, String name) {
            String id;
            do {
                id = String.valueOf(100000 + random.nextInt(900000));
            } while (byId.containsKey(id));
            String now = now();
            Group g = new Group(id, name, String.valueOf(1000 + random.nextInt(9000)), now);
            g.members.put(founder.name.toLowerCase(Locale.ROOT), new Member(founder, now));
            byId.put(id, g);
            return g;
        }

        /** The account in the group (again, after leaving it). */
        public void join(Group g, Account a) {
            String now = now();
            Member m = g.members.get(a.name.toLowerCase(Locale.ROOT));
            if (m == null) {
                g.members.put(a.name.toLowerCase(Locale.ROOT), new Member(a, now));
            } else if (!m.joinState.equals("A")) {
                m.joinState = "A";
                m.joined = m.changed = now;
            }
            g.changed = now;
        }

        public Message post(Store store, Group group, Account sender, String text) {
            Message m = new Message(store.nextId(), group, sender, text, now());
            messages.add(m);
            return m;
        }

        /** A reply from the account, stamped now. */
        public void reply(Message m, Account a, String text) {
            String now = now();
            m.replies.add(new Answer(a, text, now));
            m.changed = now;
        }

        /**
         * Mark 40 (good), 41 or 42 (bad), once per member; it shows among the replies as the app's
         * cheer text for it (47...03 "well done" for good, 47...02 "keep going" otherwise).
         */
        public void mark(Message m, Account a, int type) {
            if (m.marks.get(type).add(a.name.toLowerCase(Locale.ROOT))) {
                reply(m, a, "[{\"MESTYPEID\":\"470000" + (type == 40 ? "03" : "02") + "\"}]");
            }
        }

        Message message(String messId) {
            for (Message m : messages) {
                if (String.valueOf(m.messId).equals(messId == null ? "" : messId.trim())) {
                    return m;
                }
            }
            return null;
        }
    }

    public static Groups groups(Store store) {
        return store.part(Groups.class, Groups::new);
    }

    private static LocalDateTime last = LocalDateTime.MIN;

    /** The server's time, a millisecond past the last stamp at least, so that no two changes share one. */
    static synchronized String now() {
        LocalDateTime t = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        last = t.isAfter(last) ? t : last.plus(1, ChronoUnit.MILLIS);
        return last.format(STAMP);
    }

    /** Whether a stamp is at or after the client's LastUpdated (its forms, or "" for all). */
    private static boolean since(String stamp, String lastUpdated) {
        String after = BloodPressureFamily.time(lastUpdated).replace(' ', 'T');
        return stamp.compareTo(after) >= 0;
    }

    @Override
    public void register(Routes r) {
        r.soap("Cheering.asmx", "GetGroupListV2", this::groupList);
        r.soap("Cheering.asmx", "CreateGroupV2", this::createGroup);
        r.soap("Cheering.asmx", "JoinGroupV2", this::joinGroup);
        r.soap("Cheering.asmx", "QuitGroupByGroupIdV2", this::quitGroup);
        r.soap("Cheering.asmx", "GetFriendProfileListByGroupIdV2", this::profiles);
        r.soap("Cheering.asmx", "GetFriendListByGroupIdV3", this::partners);
        r.soap("Cheering.asmx", "GetMessageListByGroupIdV2", this::messages);
        r.soap("Cheering.asmx", "GetMessageReplayV2", this::replies);
        r.soap("Cheering.asmx", "UploadMessageByGroupIdList", this::post);
        r.soap("Cheering.asmx", "UploadMessageReplay", this::reply);
        r.soap("Cheering.asmx", "UploadCommand", this::mark);
        r.soap("Cheering.asmx", "GetStepRank", this::stepRank);
    }

    /** The groups the member is or was in that changed since LastUpdated, with JoinState and the member count. */
    private Reply groupList(Call c) {
        Reply r = c.reply().out("LastUpdate", "").out("groupList", Reply.rows("NewDataSet", "GroupList", List.of()));
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        String now = now();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Group g : groups(c.store).byId.values()) {
            Member m = g.members.get(a.name.toLowerCase(Locale.ROOT));
            if (m != null && (since(m.changed, c.text("LastUpdated")) || since(g.changed, c.text("LastUpdated")))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("GroupName", g.name);
                row.put("Pwd", g.pwd);
                row.put("CreateDate", g.createDate);
                row.put("GroupIdF", g.groupIdF);
                row.put("JoinState", m.joinState);
                row.put("MemberCount", g.members.values().stream().filter(x -> x.joinState.equals("A")).count());
                rows.add(row);
            }
        }
        return r.out("LastUpdate", now).out("groupList", Reply.rows("NewDataSet", "GroupList", rows));
    }

    /** 0 with the new group's id and password (encrypted); 3 a group of that name exists; 2 bad credentials. */
    private Reply createGroup(Call c) {
        Reply r = c.reply().out("groupIdF", "").out("pwd", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        String name = c.string("groupName").trim();
        Groups groups = groups(c.store);
        for (Group g : groups.byId.values()) {
            if (g.name.equalsIgnoreCase(name)) {
                return r.code("3");
            }
        }
        Group g = groups.create(c.store, a, name);
        return r.out("groupIdF", g.groupIdF).out("pwd", Call.encrypt(g.pwd));
    }

    /** 0 with the group's name (joined again after leaving); 3 no such group or a wrong password. */
    private Reply joinGroup(Call c) {
        Reply r = c.reply().out("groupName", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Group g = groups(c.store).byId.get(c.string("groupIdF").trim());
        if (g == null || !g.pwd.equals(c.decrypt("pwd"))) {
            return r.code("3");
        }
        groups(c.store).join(g, a);
        return r.out("groupName", g.name);
    }

    /** 0 left; 3 not a member of that group. */
    private Reply quitGroup(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Group g = groups(c.store).byId.get(c.string("groupIdF").trim());
        Member m = g == null ? null : g.member(a);
        if (m == null) {
            return c.reply().code("3");
        }
        m.joinState = "D";
        m.changed = g.changed = now();
        return c.reply();
    }

    /** The group of the call's groupIdF when the caller is in it, else null. */
    private static Group memberGroup(Call c, Account a) {
        Group g = groups(c.store).byId.get(c.string("groupIdF").trim());
        return g != null && g.member(a) != null ? g : null;
    }

    /**
     * Every member's name, display name and picture (Base64 of the stored profile image, ""
     * for none), all encrypted. All are sent each time: a changed name or picture has no stamp here.
     */
    private Reply profiles(Call c) {
        Reply r = c.reply().out("LastUpdate", "").out("friendProfileList", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Group g = memberGroup(c, a);
        if (g == null) {
            return r.code("3");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member m : g.members.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Username", Call.encrypt(m.account.name));
            row.put("DisplayName", Call.encrypt(m.account.displayName.isEmpty() ? m.account.name : m.account.displayName));
            row.put("ProfileImg", Call.encrypt(picture(c.store, m.account)));
            row.put("JoinState", m.joinState);
            rows.add(row);
        }
        return r.out("LastUpdate", now()).out("friendProfileList", Reply.rows("NewDataSet", "FriendsProfile", rows));
    }

    /** The account's profile picture as Base64, or "". */
    private static String picture(Store store, Account a) {
        byte[] image = store.images.get(a.photoUrl.substring(a.photoUrl.lastIndexOf('/') + 1));
        return a.photoUrl.isEmpty() || image == null ? "" : Base64.getEncoder().encodeToString(image);
    }

    /** Each member's progress: plan days, weights, this week's measuring rates and the steps. */
    private Reply partners(Call c) {
        Reply r = c.reply().out("LastUpdate", "").out("friendList", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Group g = memberGroup(c, a);
        if (g == null) {
            return r.code("3");
        }
        LocalDate today = LocalDate.now();
        LocalDate sunday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member m : g.members.values()) {
            Account p = m.account;
            Map<String, String> plan = p.plan == null ? Map.of() : p.plan;
            double first = number(plan.get("FtWeight"));
            double target = number(plan.get("TgWeight"));
            double last = lastWeight(p, first);
            double reduction = first - last;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("Username", Call.encrypt(p.name));
            row.put("haveDays", haveDays(plan, m, today));
            row.put("FirstWeight", first);
            row.put("TargetWeight", target);
            row.put("LastWeight", last);
            row.put("Reduction", round(reduction));
            row.put("ReachedRate", first == target ? 0 : round(Math.max(0, reduction / (first - target))));
            row.put("JoinState", m.joinState);
            row.put("BPReachedRate", rate(weekCount(BloodPressureFamily.records(p), sunday), p.measureTimes[0]));
            row.put("BGReachedRate", rate(weekCount(BloodSugarFamily.records(p), sunday), p.measureTimes[1]));
            int goal = stepGoal(p);
            int todaySteps = steps(c.store, p, today, today);
            int weekSteps = steps(c.store, p, sunday, today);
            row.put("todaySteps", todaySteps);
            row.put("todayStepsReachedRate", goal <= 0 ? -1 : round((double) todaySteps / goal));
            row.put("weekSteps", weekSteps);
            long days = ChronoUnit.DAYS.between(sunday, today) + 1;
            row.put("weekStepsReachedRate", goal <= 0 ? -1 : round((double) weekSteps / (goal * days)));
            rows.add(row);
        }
        return r.out("LastUpdate", now()).out("friendList", Reply.rows("NewDataSet", "Friends", rows));
    }

    /** Days since the plan started (the first is day 1), or since joining without a plan start. */
    private static long haveDays(Map<String, String> plan, Member m, LocalDate today) {
        String start = plan.getOrDefault("StartDate", "");
        LocalDate from;
        try {
            from = LocalDate.parse(start.substring(0, 10).replace('/', '-'));
        } catch (RuntimeException e) {
            from = LocalDate.parse(m.joined.substring(0, 10));
        }
        return Math.max(0, ChronoUnit.DAYS.between(from, today)) + 1;
    }

    /** The newest weight on record, else the plan's current weight, else the first. */
    private static double lastWeight(Account a, double first) {
        String newest = "";
        double weight = a.plan == null ? 0 : number(a.plan.get("CurWeight"));
        for (WeightFamily.Weight w : WeightFamily.of(a).byId.values()) {
            String time = w.values.getOrDefault("CreateDate", "");
            if (!"D".equals(w.status) && number(w.values.get("Weight")) > 0 && time.compareTo(newest) >= 0) {
                newest = time;
                weight = number(w.values.get("Weight"));
            }
        }
        return weight > 0 ? weight : first;
    }

    /** Live records from Sunday on (the measuring week). */
    private static int weekCount(BloodPressureFamily.Records records, LocalDate sunday) {
        int n = 0;
        for (BloodPressureFamily.Row row : records.rows.values()) {
            if (!row.deleted() && row.fields.get(BloodPressureFamily.TIME_FIELD).compareTo(sunday.toString()) >= 0) {
                n++;
            }
        }
        return n;
    }

    /** Records over the weekly measuring times as a fraction, "-1" without a target. */
    private static Object rate(int count, int target) {
        return target <= 0 ? "-1" : round((double) count / target);
    }

    /** The group's messages changed since LastUpdated, newest first, at most topN, older than messId unless -1. */
    private Reply messages(Call c) {
        Reply r = c.reply().out("LastUpdate", "").out("messageList", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Group g = memberGroup(c, a);
        if (g == null) {
            return r.code("3");
        }
        int top = c.integer("messId", -1);
        int count = c.integer("topN", 60);
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Message> all = groups(c.store).messages;
        for (int i = all.size() - 1; i >= 0 && rows.size() < count; i--) {
            Message m = all.get(i);
            if (m.group == g && (top < 0 || m.messId < top) && since(m.changed, c.text("LastUpdated"))) {
                rows.add(row(m, a));
            }
        }
        return r.out("LastUpdate", now()).out("messageList", Reply.rows("NewDataSet", "Message", rows));
    }

    /** A message as the list gives it; HaveMarkN is 1 while the reader may still give mark N. */
    private static Map<String, Object> row(Message m, Account reader) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("MessId", m.messId);
        row.put("SenderName", Call.encrypt(m.sender.name));
        Member sender = m.group.members.get(m.sender.name.toLowerCase(Locale.ROOT));
        row.put("haveDays", haveDays(m.sender.plan == null ? Map.of() : m.sender.plan, sender, LocalDate.now()));
        row.put("Message", m.text);
        row.put("CreateDate", m.createDate);
        row.put("Flag", 0);
        String reader0 = reader.name.toLowerCase(Locale.ROOT);
        for (int k = 1; k <= 3; k++) {
            row.put("HaveMark" + k, m.marks.get(39 + k).contains(reader0) ? 0 : 1);
        }
        for (int k = 1; k <= 3; k++) {
            row.put("Mark" + k + "Count", m.marks.get(39 + k).size());
        }
        row.put("ReplayCount", m.replies.size());
        return row;
    }

    /** The message of the call's messId when the caller is in its group, else null. */
    private static Message memberMessage(Call c, Account a) {
        Message m = groups(c.store).message(c.string("messId"));
        return m != null && m.group.member(a) != null ? m : null;
    }

    /** The replies made since LastUpdated, oldest first. */
    private Reply replies(Call c) {
        Reply r = c.reply().out("LastUpdate", "").out("replayList", "");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Message m = memberMessage(c, a);
        if (m == null) {
            return r.code("3");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Answer answer : m.replies) {
            if (since(answer.createDate, c.text("LastUpdated"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("SenderName", Call.encrypt(answer.sender.name));
                row.put("Message", answer.message);
                row.put("CreateDate", answer.createDate);
                rows.add(row);
            }
        }
        return r.out("LastUpdate", now()).out("replayList", Reply.rows("NewDataSet", "MessageReplay", rows));
    }

    /** Posts the message to each group of the comma list the member is in; 3 when none. */
    private Reply post(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Groups groups = groups(c.store);
        int posted = 0;
        for (String id : c.string("groupIdFList").split(",")) {
            Group g = groups.byId.get(id.trim());
            if (g != null && g.member(a) != null) {
                groups.post(c.store, g, a, c.string("message"));
                posted++;
            }
        }
        return c.reply().code(posted > 0 ? "0" : "3");
    }

    private Reply reply(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Message m = memberMessage(c, a);
        if (m == null) {
            return c.reply().code("3");
        }
        groups(c.store).reply(m, a, c.string("message"));
        return c.reply();
    }

    private Reply mark(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Message m = memberMessage(c, a);
        int type = c.integer("markType", 0);
        if (m == null || !m.marks.containsKey(type)) {
            return c.reply().code("3");
        }
        groups(c.store).mark(m, a, type);
        return c.reply();
    }

    /** The members in the group now, by their steps from startDate's day to endDate's, most first. */
    private Reply stepRank(Call c) {
        Reply r = c.reply().out("LastUpdate", "").out("jsonRank", "[]");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Group g = memberGroup(c, a);
        if (g == null) {
            return r.code("3");
        }
        LocalDate from;
        LocalDate to;
        try {
            from = LocalDate.parse(BloodPressureFamily.time(c.text("startDate")).substring(0, 10));
            to = LocalDate.parse(BloodPressureFamily.time(c.text("endDate")).substring(0, 10));
        } catch (RuntimeException e) {
            return r.code("1");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member m : g.members.values()) {
            if (m.joinState.equals("A")) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("Username", Call.encrypt(m.account.name));
                row.put("Steps", String.valueOf(steps(c.store, m.account, from, to)));
                row.put("JoinState", m.joinState);
                rows.add(row);
            }
        }
        rows.sort((x, y) -> Integer.compare(Integer.parseInt((String) y.get("Steps")), Integer.parseInt((String) x.get("Steps"))));
        return r.out("LastUpdate", now()).out("jsonRank", Json.write(rows));
    }

    /** The account's steps over these days (both included), from the exercise records and the band's hours uploaded. */
    static int steps(Store store, Account a, LocalDate from, LocalDate to) {
        int sum = 0;
        for (SportFamily.Sport s : SportFamily.Sports.of(store, a).records) {
            sum += within(s.recordTime, from, to) ? s.footSteps : 0;
        }
        for (BandSportFamily.RingRecord s : BandSportFamily.records(a).byTime.values()) {
            sum += within(s.recordTime, from, to) ? s.footSteps : 0;
        }
        return sum;
    }

    private static boolean within(String time, LocalDate from, LocalDate to) {
        String day = time == null || time.length() < 10 ? "" : time.substring(0, 10).replace('/', '-');
        return day.compareTo(from.toString()) >= 0 && day.compareTo(to.toString()) <= 0;
    }

    /**
     * The daily step goal, 0 for none (the rates then go out as -1, which the app leaves out): the
     * TargetFootSteps of the band settings last uploaded.
     */
    static int stepGoal(Account a) {
        Map<String, Object> config = BandSportFamily.records(a).config;
        return config == null ? 0 : (int) number(String.valueOf(config.get("TargetFootSteps")));
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round(double d) {
        return Math.round(d * 1000) / 1000.0;
    }
}
