/*
 * Fetches a member's health plan from a SOAP service and turns the XML it returns into a
 * MemberPlan. getMemberPlan sends the encrypted account and password; on result "0" it decrypts
 * the memberPlan property and passes it to setMemberPlan, which fills the plan object in place. A
 * failed parse rewrites the result to "-1", but the callback still receives the plan object with
 * whatever was filled before the failure. A security-exception status shows the expiry dialog and
 * the callback is never reached.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;

public class PlanAPI extends SoapAPI {

    public PlanAPI(SSLContext sslContext) { super(sslContext); }

    //取的會員健康計畫
    public void getMemberPlan(String account, String password, final SoapRequestFinish callback) {
        final String METHOD_NAME = "GetMemberPlan";

        HashMap<String, Object> map = new HashMap<>();
        map.put("userAccount", encryptIFNeed(account));
        map.put("password", encryptIFNeed(password));

        call(METHOD_NAME, map, new SoapResponseListener() {
            @Override
            public void onResponseResult(int status, String message, SoapObject soapObject) {
                if (isSecurityException(status)){
                    showSecurityExpiredDialog();
                    return;
                }

                // The plan starts from zeros and empty strings, so on any result other than "0"
                // the callback receives this default plan rather than null.
                MemberPlan memberPlan = new MemberPlan(0, "", "", 0, "", "", 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0, 0, 0, "", "", "", "", "", "", "", "", "", "");

                String result = getSoapResult(soapObject, METHOD_NAME);
                if (result.equals("0")) {
                    String memberPlanXML = soapObject.getProperty("memberPlan").toString();
                    // A reply the server marked successful is reported as "-1" when its XML cannot
                    // be read, so callers can treat the plan as unusable.
                    if (!setMemberPlan(decryptIFNeed(memberPlanXML), memberPlan)) {
                        result = "-1";
                    }
                }

                HashMap<String, Object> map = new HashMap<>();
                // The account passed in is returned under "account" alongside the plan.
                map.put("account", account);
                map.put("memberPlan", memberPlan);

                runOnUiThread(callback, METHOD_NAME, result, map);
            }
        });
    }


    @Override
    protected String getWebName() {
        // Plan.asmx is the service name this class reports to SoapAPI through this override.
        return "Plan.asmx";
    }

    /**
     * Fills member from the plan XML. An empty string leaves member untouched. Any exception, such
     * as a missing element or an unparseable number, stops parsing and returns false: fields
     * already set keep their values and the rest keep their defaults.
     */
    private boolean setMemberPlan(String xml, MemberPlan member){
        //取得值
        try {
            // A null xml throws inside the try and returns false, while "" skips parsing and
            // returns true with member unchanged.
            if(!xml.equals("")){
                Document document = DocumentHelper.parseText(xml);

                //獲取根節點
                Element root = document.getRootElement();
                // Every Table0 child under the root is visited and each one writes the same
                // fields, so with several tables the last one wins, and with none the method
                // returns true and member is unchanged.
                for (Iterator iterator = root.elements("Table0").iterator(); iterator.hasNext();) { //走訪根節點下的 Table0 節點
                    Element table0 = (Element) iterator.next(); //獲取根節點下的子節點對象
                    //--------------------------------------------------------------------------------------------
                    //---->Age
                    String tmpValue;
                    tmpValue = table0.element("Age").getText();
                    // Age and Gender are the only fields skipped when their text is empty; every
                    // other integer or float field throws on empty text and ends the parse with
                    // false.
                    if(tmpValue.length()>0){
                        member.setAge(Integer.parseInt(tmpValue));
                    }

                    //---->Gender
                    tmpValue = table0.element("Gender").getText();
                    if(tmpValue.length()>0){
                        member.setGender(tmpValue);
                    }

                    //---->Height
                    tmpValue = table0.element("Height").getText();
                    // Height is stored as the raw text, so an empty value is accepted here.
                    member.setHeight(tmpValue);

                    //---->MemberPlanId
                    tmpValue = table0.element("MemberPlanId").getText();
                    member.setMemberPlanId(Integer.parseInt(tmpValue));

                    //---->StartDate
                    tmpValue = table0.element("StartDate").getText();
                    member.setStartDate(tmpValue);

                    //---->EndDate
                    tmpValue = table0.element("EndDate").getText();
                    member.setEndDate(tmpValue);

                    //---->SportCount
                    tmpValue = table0.element("SportCount").getText();
                    member.setSportCount(Integer.parseInt(tmpValue));

                    //---->SportOneMin
                    tmpValue = table0.element("SportOneMin").getText();
                    member.setSportOneMin(Integer.parseInt(tmpValue));

                    //---->Activity
                    tmpValue = table0.element("Activity").getText();
                    member.setActivity(Integer.parseInt(tmpValue));

                    //---->ReducingCalorie
                    tmpValue = table0.element("ReducingCalorie").getText();
                    member.setReducingCalorie(Integer.parseInt(tmpValue));

                    //---->BreakfastST
                    tmpValue = table0.element("BreakfristST").getText();
                    member.setBreakfastST(tmpValue);

                    //---->BreakfastET
                    tmpValue = table0.element("BreakfristET").getText();
                    member.setBreakfastET(tmpValue);

                    //---->LunchST
                    tmpValue = table0.element("LunchST").getText();
                    member.setLunchST(tmpValue);

                    //---->LunchET
                    tmpValue = table0.element("LunchET").getText();
                    member.setLunchET(tmpValue);

                    //---->DinnerST
                    tmpValue = table0.element("DinnerST").getText();
                    member.setDinnerST(tmpValue);

                    //---->DinnerET
                    tmpValue = table0.element("DinnerET").getText();
                    member.setDinnerET(tmpValue);

                    //---->FtWeight
                    tmpValue = table0.element("FtWeight").getText();
                    member.setFtWeight(Float.parseFloat(tmpValue));

                    //---->TgWeight
                    tmpValue = table0.element("TgWeight").getText();
                    member.setTgWeight(Float.parseFloat(tmpValue));

                    //---->FtBodyFat
                    tmpValue = table0.element("FtBodyFat").getText();
                    // The body-fat fields turn "anyType{}" into 0 and then scale by 100, e.g. 0.25
                    // becomes 25.0; the same steps apply to TgBodyFat and CurBodyFat.
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    float tmpBodyFat = Float.parseFloat(tmpValue);
                    tmpBodyFat = tmpBodyFat * 100;
                    tmpBodyFat = Float.parseFloat(String.valueOf(tmpBodyFat));
                    member.setFtBodyFat(tmpBodyFat);

                    //---->TgBodyFat
                    tmpValue = table0.element("TgBodyFat").getText();
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    tmpBodyFat = Float.parseFloat(tmpValue);
                    tmpBodyFat = tmpBodyFat * 100;
                    tmpBodyFat = Float.parseFloat(String.valueOf(tmpBodyFat));
                    member.setTgBodyFat(tmpBodyFat);

                    //---->FtWaistline
                    tmpValue = table0.element("FtWaistline").getText();
                    member.setFtWaistline(Float.parseFloat(tmpValue));

                    //---->TgWaistline
                    tmpValue = table0.element("TgWaistline").getText();
                    member.setTgWaistline(Float.parseFloat(tmpValue));

                    //---->FtButtocks
                    tmpValue = table0.element("FtButtocks").getText();
                    member.setFtButtocks(Float.parseFloat(tmpValue));

                    //---->TgButtocks
                    tmpValue = table0.element("TgButtocks").getText();
                    member.setTgButtocks(Float.parseFloat(tmpValue));

                    //---->ForbiddenST1
                    tmpValue = table0.element("ForbiddenST").getText();
                    member.setForbiddenST1(tmpValue);

                    //---->ForbiddenET2
                    tmpValue = table0.element("ForbiddenET").getText();
                    member.setForbiddenET2(tmpValue);

                    //---->CurWeight
                    tmpValue = table0.element("CurWeight").getText();
                    // Only the Cur fields, the body-fat fields and SerialNo replace "anyType{}"
                    // with "0"; the Ft and Tg weight, waistline and buttocks fields throw on it
                    // and fail the parse.
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    member.setCurWeight(Float.parseFloat(tmpValue));

                    //---->CurBodyFat
                    tmpValue = table0.element("CurBodyFat").getText();
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    tmpBodyFat = Float.parseFloat(tmpValue);
                    tmpBodyFat = tmpBodyFat * 100;
                    tmpBodyFat = Float.parseFloat(String.valueOf(tmpBodyFat));
                    member.setCurBodyFat(tmpBodyFat);

                    //---->CurWaistline
                    tmpValue = table0.element("CurWaistline").getText();
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    member.setCurWaistline(Float.parseFloat(tmpValue));

                    //---->CurButtocks
                    tmpValue = table0.element("CurButtocks").getText();
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    member.setCurButtocks(Float.parseFloat(tmpValue));

                    //---->SerialNo
                    tmpValue = table0.element("SerialNo").getText();
                    if("anyType{}".equals(tmpValue)) {
                        tmpValue = "0";
                    }
                    // SerialNo is kept as text, so "anyType{}" is stored as the string "0".
                    member.setSerialNo(tmpValue);

                    //---->UserId
                    tmpValue = table0.element("UserId").getText();
                    // UserId is read last, so a bad UserId leaves every earlier field filled while
                    // the method returns false.
                    member.setUserId(Integer.parseInt(tmpValue));
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
