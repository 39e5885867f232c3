// Part of the web-service stand-in (see WebServer): online advice. The service providers a member
// can join (SP.asmx), the providers' week comments with their star ratings (WeekComment.asmx) and
// the member's questions with the answers (NurseService.asmx), each synchronised by version.
package server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AdviceFamily implements Routes.Family {

    /** The provider's status for a member: not joined, joined, left. */
    public static final int NOT_JOINED = 1200, JOINED = 1201, LEFT = 1202;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** A service provider (a dietitian's team), the same for every member. */
    public static final class Provider {
        public final int spid;
        public final int customerId;
        public String name;
        public String level = "";
        public String phone = "";
        /** Whether members may join or leave in the app. */
        public boolean openReg = true;
        /** Whether its members may ask questions. */
        public boolean qa = true;
        /** The explanation page shown before joining (HTML). */
        public String page;

        public Provider(int spid, int customerId, String name, String page) {
            this.spid = spid;
            this.customerId = customerId;
            this.name = name;
            this.page = page;
        }
    }

    /** The providers, server-wide (in the store's part). */
    public static final class Providers {
        public final List<Provider> list = new ArrayList<>();

        Providers() {
            list.add(new Provider(72, 72, "Health team", "<h3>Health team</h3><p>Dietitians answer your questions"
                    + " and comment on your week of meals, exercise and weight.</p>"));
        }

        public Provider get(int spid) {
            for (Provider p : list) {
                if (p.spid == spid) {
                    return p;
                }
            }
            return null;
        }
    }

    /** One member's advice: provider statuses, week comments and questions, each row with its version. */
    public static final class Advice {
        public final Map<Integer, Integer> status = new LinkedHashMap<>();
        /** RejectSP's feedback by provider. */
        public final Map<Integer, String> feedback = new LinkedHashMap<>();
        /** Week comments by element name (CommentId ... StarRanking), plus "version". */
        public final List<Map<String, String>> comments = new ArrayList<>();
        /** Questions by element name (NurseQAId ... HeaderCommentId), plus "version". */
        public final List<Map<String, String>> questions = new ArrayList<>();
        private int version;

        /** A provider's week comment for the member; returns its id. */
        public synchronized int addWeekComment(Store store, String displayName, String title, String html) {
            int id = store.nextId();
            Map<String, String> c = new LinkedHashMap<>();
            c.put("CommentId", String.valueOf(id));
            c.put("Comment", html);
            c.put("Abstract", title);
            c.put("QuickSearchId", "");
            c.put("CommentDate", now());
            c.put("TxDate", now());
            c.put("SPUserId", "1");
            c.put("DisplayName", displayName);
            c.put("ProfileImgUrl", "");
            c.put("StarRanking", "0");
            comments.add(c);
            touch(c);
            return id;
        }

        /** The provider answers a question. */
        public synchronized void answer(int nurseQAId, String displayName, String answer) {
            Map<String, String> q = find(questions, "NurseQAId", nurseQAId);
            q.put("Answer", answer);
            q.put("AnswerDate", now());
            q.put("AnswerUserId", "1");
            q.put("DisplayName", displayName);
            touch(q);
        }

        public Map<String, String> question(String text) {
            for (Map<String, String> q : questions) {
                if (q.get("Question").equals(text)) {
                    return q;
                }
            }
            return null;
        }

        public Map<String, String> comment(int id) {
            return find(comments, "CommentId", id);
        }

        private void touch(Map<String, String> row) {
            row.put("version", String.valueOf(++version));
        }

        /** The rows changed after this version, and the newest version. */
        private synchronized String sync(List<Map<String, String>> rows, String root, String row, String after, Reply r, String out) {
            int from;
            try {
                from = Integer.parseInt(after.trim());
            } catch (RuntimeException e) {
                from = 0;
            }
            List<Map<String, String>> changed = new ArrayList<>();
            for (Map<String, String> each : rows) {
                if (Integer.parseInt(each.get("version")) > from) {
                    Map<String, String> copy = new LinkedHashMap<>(each);
                    copy.remove("version");
                    changed.add(copy);
                }
            }
            r.out("maxversion", Math.max(from, version)).out(out, Reply.rows(root, row, changed));
            return out;
        }
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String key, int id) {
        for (Map<String, String> row : rows) {
            if (String.valueOf(id).equals(row.get(key))) {
                return row;
            }
        }
        return null;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    public static Advice advice(Account a) {
        return a.part(Advice.class, Advice::new);
    }

    public static Providers providers(Store store) {
        return store.part(Providers.class, Providers::new);
    }

    @Override
    public void register(Routes r) {
        r.soap("SP.asmx", "GetServiceProviders_v2", this::getServiceProviders);
        r.soap("SP.asmx", "AddSPCustomer", this::addSPCustomer);
        r.soap("SP.asmx", "RejectSP", this::rejectSP);
        r.soap("SP.asmx", "SetStarRanking", this::setStarRanking);
        r.soap("WeekComment.asmx", "SyncWCRecord", this::syncWeekComments);
        r.soap("NurseService.asmx", "SyncQARecord", this::syncQuestions);
        r.soap("NurseService.asmx", "SendQuestionV3", this::sendQuestion);
        r.page("/SP/*", this::providerPage);
    }

    // ---- SP.asmx ----

    /**
     * SPList: each provider with the member's status; QA is 1 only where the member has joined a
     * provider that takes questions. The description is the provider's explanation page.
     */
    private Reply getServiceProviders(Call c) {
        Reply r = c.reply().out("SPList", Reply.rows("NewDataSet", "GetServiceProviders", new ArrayList<Map<String, String>>()));
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        Advice advice = advice(a);
        List<Map<String, String>> rows = new ArrayList<>();
        for (Provider p : providers(c.store).list) {
            int status = advice.status.getOrDefault(p.spid, NOT_JOINED);
            Map<String, String> row = new LinkedHashMap<>();
            row.put("SPID", String.valueOf(p.spid));
            row.put("SPName", p.name);
            row.put("SPServiceLevel", p.level);
            row.put("SPDescription", c.base + "/SP/" + p.spid);
            row.put("Phone", p.phone);
            row.put("CustomerID", String.valueOf(p.customerId));
            row.put("Status", String.valueOf(status));
            row.put("ProfileImgUrl", c.base + "/img/pic_mug_shot.png");
            row.put("OpenReg", String.valueOf(p.openReg));
            row.put("QA", status == JOINED && p.qa ? "1" : "0");
            rows.add(row);
        }
        return r.out("SPList", Reply.rows("NewDataSet", "GetServiceProviders", rows));
    }

    private Routes.Answer providerPage(Call c) {
        Provider p;
        try {
            p = providers(c.store).get(Integer.parseInt(c.service.substring(c.service.lastIndexOf('/') + 1)));
        } catch (NumberFormatException e) {
            p = null;
        }
        if (p == null) {
            return Routes.Answer.text(404, "no such provider");
        }
        String html = "<html><head><meta charset=\"utf-8\"></head><body>" + p.page + "</body></html>";
        return new Routes.Answer(200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The provider must exist, take members in the app and have this customer id. */
    private static Provider provider(Call c) {
        Provider p = providers(c.store).get(c.integer("SPID", -1));
        return p != null && p.openReg && p.customerId == c.integer("CustomerID", -1) ? p : null;
    }

    /** 0 joined; 1 no such provider or it takes no members here; 3 already a member. */
    private Reply addSPCustomer(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Provider p = provider(c);
        if (p == null) {
            return c.reply().code("1");
        }
        Advice advice = advice(a);
        if (advice.status.getOrDefault(p.spid, NOT_JOINED) == JOINED) {
            return c.reply().code("3");
        }
        advice.status.put(p.spid, JOINED);
        return c.reply();
    }

    /** 0 left (the feedback kept); 1 no such provider; 3 not a member. */
    private Reply rejectSP(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Provider p = provider(c);
        if (p == null) {
            return c.reply().code("1");
        }
        Advice advice = advice(a);
        if (advice.status.getOrDefault(p.spid, NOT_JOINED) != JOINED) {
            return c.reply().code("3");
        }
        advice.status.put(p.spid, LEFT);
        advice.feedback.put(p.spid, c.string("feedback"));
        return c.reply();
    }

    /** Rates one of the member's week comments, 1 to 5 stars; 1 when there is no such comment or rating. */
    private Reply setStarRanking(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2");
        }
        Advice advice = advice(a);
        int star = c.integer("star", 0);
        synchronized (advice) {
            Map<String, String> comment = advice.comment(c.integer("serverID", -1));
            if (comment == null || star < 1 || star > 5) {
                return c.reply().code("1");
            }
            comment.put("StarRanking", String.valueOf(star));
            advice.touch(comment);
        }
        return c.reply();
    }

    // ---- WeekComment.asmx, NurseService.asmx ----

    private Reply syncWeekComments(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("maxversion", "0").out("comments", Reply.rows("NewDataSet", "GetWeekComments", new ArrayList<Map<String, String>>()));
        }
        Advice advice = advice(a);
        Reply r = c.reply();
        advice.sync(advice.comments, "NewDataSet", "GetWeekComments", c.string("version"), r, "comments");
        return r;
    }

    private Reply syncQuestions(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("maxversion", "0").out("qaString", Reply.rows("NewDataSet", "NurseQA", new ArrayList<Map<String, String>>()));
        }
        Advice advice = advice(a);
        Reply r = c.reply();
        advice.sync(advice.questions, "NewDataSet", "NurseQA", c.string("version"), r, "qaString");
        return r;
    }

    /**
     * A question: on a week comment (isWeekComment 1, serverId the comment), a new thread
     * (serverId 0) or a reply to the question serverId, which keeps that thread's header. Answers
     * nurseQAId; 1 when the content is empty or the question replied to is unknown.
     */
    private Reply sendQuestion(Call c) {
        Reply r = c.reply().out("nurseQAId", "0");
        Account a = c.account();
        if (a == null) {
            return r.code("2");
        }
        String content = c.string("content");
        int serverId = c.integer("serverId", 0);
        Advice advice = advice(a);
        synchronized (advice) {
            Map<String, String> q = new LinkedHashMap<>();
            String ancestorQA = "0", ancestorComment = "0", headerQA = "", headerComment = "";
            if ("1".equals(c.text("isWeekComment"))) {
                if (advice.comment(serverId) == null) {
                    return r.code("1");
                }
                ancestorComment = headerComment = String.valueOf(serverId);
            } else if (serverId != 0) {
                Map<String, String> parent = find(advice.questions, "NurseQAId", serverId);
                if (parent == null) {
                    return r.code("1");
                }
                ancestorQA = String.valueOf(serverId);
                headerQA = parent.get("HeaderNurseQAId");
                headerComment = parent.get("HeaderCommentId");
                if (headerQA.isEmpty() && headerComment.isEmpty()) {
                    headerQA = String.valueOf(serverId);
                }
            }
            if (content.trim().isEmpty()) {
                return r.code("1");
            }
            int id = c.store.nextId();
            q.put("NurseQAId", String.valueOf(id));
            q.put("Question", content);
            q.put("QuestionDate", c.string("recordTime"));
            q.put("Answer", "");
            q.put("QuickSearchId", "");
            q.put("AnswerDate", "");
            q.put("AnswerUserId", "");
            q.put("DisplayName", "");
            q.put("ProfileImgUrl", "");
            q.put("AncestorNurseQAId", ancestorQA);
            q.put("AncestorCommentId", ancestorComment);
            q.put("HeaderNurseQAId", headerQA);
            q.put("HeaderCommentId", headerComment);
            advice.questions.add(q);
            advice.touch(q);
            return r.out("nurseQAId", id);
        }
    }
}
