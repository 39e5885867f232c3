// Part of the web-service stand-in (see WebServer): the two SMS providers the app calls over
// plain HTTP GET, Every8D and Aliyun. Each message is kept in the store's smsOutbox.
package server;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class SmsProviders implements Routes.Family {

    @Override
    public void register(Routes r) {
        r.page("/API21/HTTP/sendSMS.ashx", this::every8d);
        r.page("/", this::aliyun);
    }

    /**
     * Every8D: MSG to DEST; the answer is "CREDIT,SENDED,COST,UNSEND,BATCH_ID". With the credit
     * used up nothing is sent: "0,0,0.0,1,BATCH_ID".
     */
    private Routes.Answer every8d(Call c) {
        if (c.store.smsCredit < 1) {
            return Routes.Answer.text(200, "0,0,0.0,1," + UUID.randomUUID());
        }
        c.store.send("Every8D", c.string("DEST"), c.string("MSG"));
        c.store.smsCredit -= 1;
        String answer = String.format(Locale.US, "%.1f,1,1.0,0,%s", c.store.smsCredit, UUID.randomUUID());
        return Routes.Answer.text(200, answer);
    }

    /** Aliyun SendSms: TemplateParam (the code as JSON) to PhoneNumbers; answers JSON with Code and Message "OK". */
    private Routes.Answer aliyun(Call c) {
        if (!"SendSms".equals(c.text("Action"))) {
            return Routes.Answer.text(404, "not found: /");
        }
        c.store.send("Aliyun", c.string("PhoneNumbers"), c.string("TemplateParam"));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Message", "OK");
        answer.put("RequestId", UUID.randomUUID().toString().toUpperCase(Locale.ROOT));
        answer.put("BizId", c.store.nextId() + "^0");
        answer.put("Code", "OK");
        return new Routes.Answer(200, "application/json; charset=utf-8", Json.write(answer).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
