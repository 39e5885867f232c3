// Part of the web-service stand-in (see WebServer): the shop portal: its log-in (auth.asmx
// LoginEncrypted, which answers with the portal's session cookies) and its page. The shop lives
// under PATH on this server; GetShopUrl hands out the store's shopUrl (set it to baseUrl + PATH).
package server;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ShopFamily implements Routes.Family {

    /** Where the shop is served; its name is the portal host the app logs in to. */
    public static final String PATH = "/shop.healthapp.example/";

    /** The portal's sessions: .DOTNETNUKE cookie value → account name. */
    public static final class Sessions {
        public final Map<String, String> accounts = new ConcurrentHashMap<>();
    }

    @Override
    public void register(Routes r) {
        r.soap("auth.asmx", "LoginEncrypted", this::login);
        r.page(PATH + "*", this::page);
    }

    /** 0 with a new session in the cookies; 2 bad credentials (no cookies). */
    private Reply login(Call c) {
        Account a = c.account("UserName", "Password");
        if (a == null) {
            return c.reply().code("2");
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        c.store.part(Sessions.class, Sessions::new).accounts.put(session, a.name);
        return c.reply()
                .header("Set-Cookie", ".ASPXANONYMOUS=" + UUID.randomUUID() + "; path=/; HttpOnly")
                .header("Set-Cookie", ".DOTNETNUKE=" + session + "; path=/; HttpOnly");
    }

    private Routes.Answer page(Call c) {
        String html = "<html><body><h3>Health shop</h3><ul>"
                + "<li>Body fat scale</li><li>Blood pressure monitor</li><li>Smart band</li>"
                + "</ul><p>Points can be used at checkout.</p></body></html>";
        return new Routes.Answer(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
