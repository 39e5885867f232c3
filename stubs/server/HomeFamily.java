// Part of the web-service stand-in (see WebServer): the "Me" pages (Home.asmx): the member's
// progress page made from the plan and the points, the trophies made from the points earned per
// rule, and the news list with its article pages.
package server;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class HomeFamily implements Routes.Family {

    /** The news, server-wide, got with store.part(HomeFamily.News.class, HomeFamily.News::new). */
    public static final class News {
        /** serverId, time, title, subtitle, text, language ("" = every language). */
        public final List<Map<String, String>> items = new ArrayList<>();

        public synchronized Map<String, String> add(Store store, String language, String title, String subtitle, String text) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("serverId", String.valueOf(store.nextId()));
            item.put("time", LocalDateTime.now().format(PointsFamily.TIME));
            item.put("title", title);
            item.put("subtitle", subtitle);
            item.put("text", text);
            item.put("language", language);
            items.add(item);
            return item;
        }
    }

    @Override
    public void register(Routes r) {
        r.soap("Home.asmx", "GetNewHomeInfo_v4", this::getHomeInfo);
        r.soap("Home.asmx", "GetNewAwardInfo_v2", this::getAwardInfo);
        r.soap("Home.asmx", "GetNewsList", this::getNewsList);
        r.page("/News/*", this::article);
    }

    /** 0 with the progress page (encrypted), 4 the member has no plan yet, 2 bad credentials. */
    private Reply getHomeInfo(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("infoHtml", "");
        }
        if (a.plan == null) {
            return c.reply().code("4").out("infoHtml", "");
        }
        double first = number(a.plan.get("FtWeight"));
        double target = number(a.plan.get("TgWeight"));
        double current = number(a.plan.get("CurWeight"));
        if (current == 0) {
            current = first;
        }
        int reached = first == target ? 0 : (int) Math.round(Math.max(0, Math.min(1, (first - current) / (first - target))) * 100);
        int points = 0;
        for (int left : a.part(PointsFamily.Ledger.class, PointsFamily.Ledger::new)
                .balance(LocalDateTime.now().format(PointsFamily.TIME)).values()) {
            points += left;
        }
        String name = a.displayName.isEmpty() ? a.name : a.displayName;
        String html = "<html><body><h3>" + Reply.escape(name) + "</h3><table>"
                + "<tr><td>Start weight</td><td>" + format(first) + " kg</td></tr>"
                + "<tr><td>Current weight</td><td>" + format(current) + " kg</td></tr>"
                + "<tr><td>Target weight</td><td>" + format(target) + " kg</td></tr>"
                + "<tr><td>Goal reached</td><td>" + reached + "%</td></tr>"
                + "<tr><td>Points</td><td>" + points + "</td></tr></table>"
                + "<p><a href=\"awards\">My trophies</a></p><p><a href=\"\">News</a></p></body></html>";
        return c.reply().out("infoHtml", Call.encrypt(html));
    }

    /** The trophies: one per rule the member has earned points under, with the times earned. */
    private Reply getAwardInfo(Call c) {
        Account a = c.account();
        if (a == null) {
            return c.reply().code("2").out("infoHtml", "");
        }
        Map<Integer, Integer> times = new TreeMap<>();
        for (PointsFamily.Record r : a.part(PointsFamily.Ledger.class, PointsFamily.Ledger::new).records) {
            if (r.typeId == 1) {
                times.merge(r.ruleId, 1, Integer::sum);
            }
        }
        String language = c.string("language");
        PointsFamily.Rules rules = c.store.part(PointsFamily.Rules.class, PointsFamily.Rules::new);
        StringBuilder html = new StringBuilder("<html><body><h3>My trophies</h3><ul>");
        for (Map.Entry<Integer, Integer> e : times.entrySet()) {
            Map<String, String> d = rules.descriptions.getOrDefault(e.getKey(), Map.of());
            String title = d.getOrDefault(language, d.getOrDefault("en-us", "Rule " + e.getKey()));
            html.append("<li>").append(Reply.escape(title)).append(" × ").append(e.getValue()).append("</li>");
        }
        if (times.isEmpty()) {
            html.append("<li>No trophies yet.</li>");
        }
        html.append("</ul><p><a href=\"awards\">How to win trophies</a></p></body></html>");
        return c.reply().out("infoHtml", html.toString());
    }

    /** 0 with the news in the member's language, 5 when there is none. */
    private Reply getNewsList(Call c) {
        if (c.account() == null) {
            return c.reply().code("2").out("jsonNews", "[]");
        }
        String language = c.string("language");
        List<Map<String, Object>> out = new ArrayList<>();
        News news = c.store.part(News.class, News::new);
        synchronized (news) {
            for (Map<String, String> item : news.items) {
                if (item.get("language").isEmpty() || item.get("language").equalsIgnoreCase(language)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("serverId", item.get("serverId"));
                    row.put("time", item.get("time"));
                    row.put("title", item.get("title"));
                    row.put("subtitle", item.get("subtitle"));
                    row.put("newsUrl", c.base + "/News/" + item.get("serverId"));
                    out.add(row);
                }
            }
        }
        return c.reply().code(out.isEmpty() ? "5" : "0").out("jsonNews", Json.write(out));
    }

    private Routes.Answer article(Call c) {
        String id = c.service.substring(c.service.lastIndexOf('/') + 1);
        News news = c.store.part(News.class, News::new);
        synchronized (news) {
            for (Map<String, String> item : news.items) {
                if (item.get("serverId").equals(id)) {
                    String html = "<html><body><h3>" + Reply.escape(item.get("title")) + "</h3><p>"
                            + Reply.escape(item.get("text")) + "</p></body></html>";
                    return new Routes.Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return Routes.Answer.text(404, "No such article.");
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String format(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }
}
