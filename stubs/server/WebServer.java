// Stand-in for the app's web service: one HTTPS server on a loopback port that answers the SOAP
// 1.1 (.asmx) methods the app calls, and the plain HTTP GET pages it uses (the SMS providers, the
// profile pictures), from one in-memory Store.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Start it with {@link #start()} (a free port) or {@link #start(int)}; both return the base URL,
 * e.g. https://127.0.0.1:40123, which the app takes from the system property lanleto.server.
 * Accounts listed in the system property lanleto.accounts ("account:password,account2:password2")
 * are registered on start.
 */
public final class WebServer {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private final Store store = new Store();
    private final Routes routes = new Routes();
    private HttpsServer server;
    private ExecutorService pool;
    private String base;

    public Store store() {
        return store;
    }

    /** The base URL while running, else null. */
    public String baseUrl() {
        return base;
    }

    public String start() throws IOException {
        return start(0);
    }

    public synchronized String start(int port) throws IOException {
        if (server != null) {
            return base;
        }
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        s.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.start();
        server = s;
        base = "https://127.0.0.1:" + s.getAddress().getPort();
        String accounts = System.getProperty("lanleto.accounts");
        if (accounts != null) {
            for (String pair : accounts.split(",")) {
                addAccountOption(pair.trim());
            }
        }
        return base;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            base = null;
        }
    }

    /** Registers "account:password" (the start option); anything else is ignored with a note. */
    public void addAccountOption(String pair) {
        int colon = pair.indexOf(':');
        if (colon <= 0 || colon == pair.length() - 1) {
            System.err.println("server: not an account:password pair: " + pair);
            return;
        }
        store.addAccount(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /** Runs on its own: java server.WebServer [port] [account:password ...] */
    public static void main(String[] args) throws Exception {
        WebServer ws = new WebServer();
        int port = 8443;
        int first = 0;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            first = 1;
        }
        String url = ws.start(port);
        for (int i = first; i < args.length; i++) {
            ws.addAccountOption(args[i]);
        }
        System.out.println("server: listening on " + url);
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = WebServer.class.getResourceAsStream("/server/server.p12")) {
            if (in == null) {
                throw new IOException("server.p12 is not on the class path");
            }
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Routes.Answer answer;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.toLowerCase(Locale.ROOT).endsWith(".asmx") && "POST".equals(ex.getRequestMethod())) {
                answer = soap(path, body);
            } else {
                answer = page(path, ex.getRequestURI().getRawQuery());
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = Routes.Answer.text(500, "server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", answer.type);
        for (String[] header : answer.headers) {
            ex.getResponseHeaders().add(header[0], header[1]);
        }
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer.body);
        }
    }

    private Routes.Answer soap(String path, byte[] body) throws Exception {
        String service = path.substring(path.lastIndexOf('/') + 1);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body));
        Element bodyElement = firstChild(doc.getDocumentElement(), "Body");
        Element request = bodyElement == null ? null : firstChild(bodyElement, null);
        if (request == null) {
            return Routes.Answer.text(400, "no SOAP body");
        }
        String method = request.getLocalName();
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element e = (Element) n;
                boolean isNull = "true".equals(attribute(e, "null")) || "true".equals(attribute(e, "nil"));
                params.put(e.getLocalName(), isNull ? null : e.getTextContent());
            }
        }
        Routes.Handler handler = routes.soap(service, method);
        if (handler == null) {
            System.err.println("server: no handler for " + service + " " + method);
            return Routes.Answer.text(404, "no handler for " + service + " " + method);
        }
        Reply reply;
        Call call = new Call(store, base, service, method, params);
        synchronized (store) {
            reply = handler.handle(call);
        }
        String ns = request.getNamespaceURI() == null ? "http://tempuri.org/" : request.getNamespaceURI();
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP_ENV + "\"><soap:Body>"
                + reply.toXml(method, ns)
                + "</soap:Body></soap:Envelope>";
        Routes.Answer answer = new Routes.Answer(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        answer.headers.addAll(reply.headers);
        return answer;
    }

    private Routes.Answer page(String path, String rawQuery) throws Exception {
        Routes.Page page = routes.page(path);
        if (page == null) {
            System.err.println("server: no page " + path);
            return Routes.Answer.text(404, "not found: " + path);
        }
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String part : rawQuery.split("&")) {
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        Call call = new Call(store, base, path, null, query);
        synchronized (store) {
            return page.serve(call);
        }
    }

    /** The first element child with the given local name (any name when null). */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    /** An attribute's value by local name, whatever its namespace; null when absent. */
    private static String attribute(Element e, String localName) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getNodeName();
            if (localName.equals(name)) {
                return a.getNodeValue();
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
