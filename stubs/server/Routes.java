// Part of the web-service stand-in (see WebServer): the one table of method families, and the
// lookup from a request to its handler.
package server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * To add a family: write XxxFamily.java implementing {@link Family}, whose register() names each
 * method with soap("X.asmx", "Method", handler) (and each GET page with page(path, page)), then add
 * one line to FAMILIES.
 */
final class Routes {

    private static final Family[] FAMILIES = {
            new AccountFamily(),
            new SmsProviders(),
            new DietFamily(),
            new SportFamily(),
            new WristbandFamily(),
            new BandSportFamily(),
            new SleepFamily(),
            new HeartRateFamily(),
            new SettingsFamily(),
            new AdviceFamily(),
            new MessageFamily(),
            new DnaFamily(),
            new EcgFamily(),
            new BloodPressureFamily(),
            new BloodSugarFamily(),
            new CheeringFamily(),
            new TemperatureFamily(),
            new OximeterFamily(),
            new HomeFamily(),
            new PointsFamily(),
            new ShopFamily(),
            new WeightFamily(),
    };

    interface Family {
        void register(Routes routes);
    }

    /** Answers one SOAP call; the reply's code is the XResult text. Runs holding the store's lock. */
    interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** Answers one plain HTTP request; the call's params are the query's. */
    interface Page {
        Answer serve(Call call) throws Exception;
    }

    /** A plain HTTP answer. */
    static final class Answer {
        final int status;
        final String type;
        final byte[] body;
        /** Extra response headers (name, value). */
        final List<String[]> headers = new ArrayList<>();

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer text(int status, String text) {
            return new Answer(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Map<String, Handler> soap = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private final Map<String, Page> pagePrefixes = new HashMap<>();

    Routes() {
        for (Family family : FAMILIES) {
            family.register(this);
        }
    }

    /** asmx is the last path segment, e.g. "Authenticate.asmx" (any case); method the body element. */
    void soap(String asmx, String method, Handler handler) {
        if (soap.put(asmx.toLowerCase(Locale.ROOT) + " " + method, handler) != null) {
            throw new IllegalStateException("registered twice: " + asmx + " " + method);
        }
    }

    /** A path (any case); one ending in "/*" matches every path under it. */
    void page(String path, Page page) {
        String key = path.toLowerCase(Locale.ROOT);
        if (key.endsWith("/*")) {
            pagePrefixes.put(key.substring(0, key.length() - 1), page);
        } else {
            pages.put(key, page);
        }
    }

    Handler soap(String asmx, String method) {
        return soap.get(asmx.toLowerCase(Locale.ROOT) + " " + method);
    }

    Page page(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        Page page = pages.get(key);
        if (page == null) {
            for (Map.Entry<String, Page> e : pagePrefixes.entrySet()) {
                if (key.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return page;
    }
}
