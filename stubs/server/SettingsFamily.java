// Part of the web-service stand-in (see WebServer): what the settings screen adds to the account
// family, the phone number confirmed by SMS.
package server;

final class SettingsFamily implements Routes.Family {

    @Override
    public void register(Routes r) {
        r.soap("SP.asmx", "SetMobileVerification", this::setMobileVerification);
    }

    /** Stores the number the app has just verified by SMS, with its flag ("1" verified). */
    private Reply setMobileVerification(Call c) {
        Account a = c.account("username", "password");
        String mobile = c.decrypt("mobileNo");
        if (a == null) {
            return c.reply().code("2");
        }
        if (mobile == null || mobile.isEmpty()) {
            return c.reply().code("1");
        }
        a.cell = mobile;
        a.mobileVerification = "1".equals(c.string("verificationFlag")) ? "1" : "0";
        return c.reply();
    }
}
