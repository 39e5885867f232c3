// Part of the web-service stand-in (see WebServer): the DNA report service the main page's DNA
// tile leads to. GetButtonListForFunctionBoard (AccountFamily) lists the member's reports; the
// app then asks <dnaurl>/<mappingId>/<product>/<ts>/<token> for each, and opens the report's URL.
package server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class DnaFamily implements Routes.Family {

    /** Gives the member a report of this product ("SB" or "SO") served here; returns its row. */
    public static Map<String, String> addReport(Account a, String base, String product) {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("dnaurl", base + "/DNA");
        report.put("mappingId", String.valueOf(a.userId));
        report.put("product", product);
        report.put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        report.put("token", UUID.randomUUID().toString().replace("-", ""));
        a.dnaReports.add(report);
        return report;
    }

    @Override
    public void register(Routes r) {
        r.page("/DNA/*", this::dna);
    }

    /**
     * /DNA/report/<mappingId>/<product> is the report itself; /DNA/<mappingId>/<product>/<ts>/<token>
     * answers {"s":"1","url":...} for a report some member holds, else {"s":"2"}.
     */
    private Routes.Answer dna(Call c) {
        String[] part = c.service.substring("/DNA/".length()).split("/");
        Map<String, String> found = null;
        boolean page = part.length == 3 && part[0].equalsIgnoreCase("report");
        for (Account a : c.store.accounts()) {
            for (Map<String, String> report : a.dnaReports) {
                boolean same = page
                        ? report.get("mappingId").equals(part[1]) && report.get("product").equals(part[2])
                        : part.length == 4 && report.get("mappingId").equals(part[0]) && report.get("product").equals(part[1])
                          && report.get("ts").equals(part[2]) && report.get("token").equals(part[3]);
                if (same) {
                    found = report;
                }
            }
        }
        if (page) {
            if (found == null) {
                return Routes.Answer.text(404, "no such report");
            }
            String html = "<html><body><h3>DNA report " + found.get("product") + "</h3><p>Report "
                    + found.get("mappingId") + "</p></body></html>";
            return new Routes.Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("s", found == null ? "2" : "1");
        if (found != null) {
            answer.put("url", c.base + "/DNA/report/" + found.get("mappingId") + "/" + found.get("product"));
        }
        return new Routes.Answer(200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }
}
