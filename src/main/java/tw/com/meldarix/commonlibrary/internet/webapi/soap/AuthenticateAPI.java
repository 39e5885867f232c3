/*
 * Wraps the login, account lookup and password reset operations of the Authenticate.asmx SOAP
 * service. Each public method packs its arguments into a map and invokes the named operation
 * through the inherited call. Account, password, username, mobile number and email pass through
 * encryptIFNeed, while customerId, spid and Language are sent as given. Each callback stops with
 * the security-expired dialog on a security exception, which means finish is never called.
 * Otherwise it reads the operation's result code with getSoapResult and posts it with a map
 * through runOnUiThread. Only LoginV3 and GetAccountByMobileNo put data in that map.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

public class AuthenticateAPI extends SoapAPI {

    public AuthenticateAPI(SSLContext sslContext) {
        super(sslContext);
    }

    public void loginV2(String userAccount, String password, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", this.encryptIFNeed(userAccount));
        map.put("password", this.encryptIFNeed(password));

        // Same flow as the anonymous listeners below, written as a lambda; the result code is
        // passed on with an empty map.
        call("LoginV2", map, (requestCode, msg, result) -> {

            if (isSecurityException(requestCode)) {
                showSecurityExpiredDialog();
                return;
            }

            String requestResult = getSoapResult(result, "LoginV2");

            runOnUiThread(finish, "LoginV2", requestResult, new HashMap<>());
        });
    }

    public void loginV3(String userAccount, String password, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", this.encryptIFNeed(userAccount));
        map.put("password", this.encryptIFNeed(password));

        call("LoginV3", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(result, "LoginV3");

                String customerSN = "", customerPSN = "";
                // Result codes "0" and "3" carry decrypted customer ids; for any other code both
                // keys are still present with empty strings.
                if (soapResult.equals("0") || soapResult.equals("3")) {
                    customerSN = result.getProperty("customerSN").toString();
                    customerSN = decryptIFNeed(customerSN);

                    customerPSN = result.getProperty("customerPSN").toString();
                    customerPSN = decryptIFNeed(customerPSN);
                }

                HashMap<String, Object> returnMap = new HashMap<>();
                returnMap.put("customerSN", customerSN);
                returnMap.put("customerPSN", customerPSN);

                runOnUiThread(finish, "LoginV3", soapResult, returnMap);
            }
        });
    }

    public void loginByCustomerV3(String userAccount, String password, String customerPSN, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", this.encryptIFNeed(userAccount));
        map.put("password", this.encryptIFNeed(password));
        // The customer id is sent as given, not passed through encryptIFNeed.
        map.put("customerId", customerPSN);

        call("LoginByCustomerV3", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(result, "LoginByCustomerV3");
                runOnUiThread(finish, "LoginByCustomerV3", soapResult, new HashMap<>());
            }
        });
    }

    /**
     * Same request and handling as loginByCustomerV3 except for the operation name.
     */
    public void loginByCustomerV4(String userAccount, String password, String customerPSN, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", this.encryptIFNeed(userAccount));
        map.put("password", this.encryptIFNeed(password));
        map.put("customerId", customerPSN);

        call("LoginByCustomerV4", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(result, "LoginByCustomerV4");
                runOnUiThread(finish, "LoginByCustomerV4", soapResult, new HashMap<>());
            }
        });
    }

    public void resetPasswordByUsername(String username, String pwd, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("username", this.encryptIFNeed(username));
        map.put("pwd", this.encryptIFNeed(pwd));

        call("ResetPasswordByUsername", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(result, "ResetPasswordByUsername");
                runOnUiThread(finish, "ResetPasswordByUsername", soapResult, new HashMap<>());
            }
        });
    }

    /**
     * spid is put as an int, so the SOAP request carries it as a number rather than a string.
     */
    public void getAccountByMobileNo(String mobileNo, int spid, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("mobileNo", this.encryptIFNeed(mobileNo));
        map.put("spid", spid);

        call("GetAccountByMobileNo", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                ArrayList<String> accountList = new ArrayList<>();
                String soapResult = getSoapResult(result, "GetAccountByMobileNo");
                if (soapResult.equals("0")) {

                    String jsonUserAccount = result.getProperty("jsonUserAccount").toString();
                    // A "[]" payload skips parsing and gives an empty list. Otherwise
                    // [{"UserAccount":"a"},{"UserAccount":"b"}] yields each account run through
                    // decryptIFNeed, in array order. A parse error partway keeps the accounts
                    // gathered so far.
                    if (!jsonUserAccount.equals("[]")) {

                        try {
                            JSONArray jsonArray = new JSONArray(jsonUserAccount);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String account = jsonObject.getString("UserAccount");
                                account = decryptIFNeed(account);
                                accountList.add(account);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                HashMap<String, Object> returnMap = new HashMap<>();
                // The key is always present, holding an empty list when the code is not "0" or
                // nothing was found.
                returnMap.put("userAccountList", accountList);

                runOnUiThread(finish, "GetAccountByMobileNo", soapResult, returnMap);
            }
        });
    }

    public void sendEmailToResetPasswordV2(String email, String customerID, String language, SoapRequestFinish finish) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("email", this.encryptIFNeed(email));
        // customerId and Language are sent as given; only the email goes through encryptIFNeed.
        map.put("customerId", customerID);
        map.put("Language", language);

        call("SendEmailToResetPasswordV2", map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int requestCode, String msg, SoapObject result) {

                if (isSecurityException(requestCode)) {
                    showSecurityExpiredDialog();
                    return;
                }

                String soapResult = getSoapResult(result, "SendEmailToResetPasswordV2");
                runOnUiThread(finish, "SendEmailToResetPasswordV2", soapResult, new HashMap<>());
            }
        });
    }

    @Override
    protected String getWebName() {
        return "Authenticate.asmx";
    }
}
