/*
 * Runs as a background service that syncs meal records, including up to nine images each, from a
 * SOAP web service. downloadData sends the server ids of all local meal records, paired by
 * position with their update dates, and receives a JSON list of entries. Each entry is marked
 * "Insert" or "Update" and is then either added as a new local record or used to overwrite the
 * local record with the same server id. The status string goes to onHandleIntent, which shows the
 * security-expired dialog for "-2" or broadcasts the result to this app's own package.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.entity.MealRecord;

public class DownLoadMealRecordService extends MainService {

    public DownLoadMealRecordService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = downloadData();
        if ("-2".equals(result)) {
            showSecurityExpiredDialog();
        } else {
            Intent sendMainActivityIntent = new Intent();
            sendMainActivityIntent.setAction("WowGoHealth_DOWN_LOAD_MEAL_RECORD_SERVICE");
            sendMainActivityIntent.addCategory(Intent.CATEGORY_DEFAULT);
            sendMainActivityIntent.setPackage(getPackageName());
            sendMainActivityIntent.putExtra("result", result);
            sendBroadcast(sendMainActivityIntent);
        }
    }

    private String downloadData() {
        String result = "";

        // The start time is used only to log how long the request and response took.
        long starttime=System.currentTimeMillis();

        StringBuilder StrId = new StringBuilder();
        StringBuilder updateStr = new StringBuilder();

        try {
            // Unlike the other download services, every meal record of the user is listed, with no
            // date window.
            MealRecord[] mealrecords = dbHelper.getMealRecordByUserId(userinfo.getUserId());
            if (mealrecords != null) {
                for (int i = 0; i < mealrecords.length; i++) {
                    StrId.append("");
                    StrId.append(mealrecords[i].getServerId());
                    // Ids and update dates are built in step, so position n in one list matches
                    // position n in the other; a null or blank date becomes "1900-01-01 00:00:00".
                    // Ids 5 and 8, where only 5 has date D, give "5,8" and "D,1900-01-01
                    // 00:00:00".
                    if (mealrecords[i].getMealUpdateDate() != null && mealrecords[i].getMealUpdateDate().trim().length() > 0)
                        updateStr.append(mealrecords[i].getMealUpdateDate());
                    else
                        updateStr.append("1900-01-01 00:00:00");
                    if (i != mealrecords.length - 1){
                        StrId.append(",");
                        updateStr.append(",");}
                }
            }
        } catch (Exception e) {
            // A failure while building the lists is only logged; the request is still sent with
            // whatever was appended so far, which may be empty.
            e.printStackTrace();
        }

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", "GetDietImageRecordV2");
            PropertyInfo propertyInfo = new PropertyInfo();
            propertyInfo.setName("userAccount");
            propertyInfo.setValue(userinfo.getEncryptUserName());
            request.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("password");
            propertyInfo.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("strId");
            propertyInfo.setValue(StrId.toString());
            request.addProperty(propertyInfo);

            propertyInfo = new PropertyInfo();
            propertyInfo.setName("strUpdateDate");
            propertyInfo.setValue(updateStr.toString());
            request.addProperty(propertyInfo);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);


            //for getting .net DateTime
            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://records.example/WebService/HistoryRecord.asmx");
            httpTransport.call("http://tempuri.org/GetDietImageRecordV2", envelope);

            SoapObject ro = (SoapObject) envelope.bodyIn;

            // ksoap2 returns a .NET method's return value as a property named after the method
            // plus "Result".
            String methodName = "GetDietImageRecordV2" + "Result";
            result = ro.getProperty(methodName).toString();
            String jsonMealImage = ro.getProperty("jsonMealImage").toString();
            // Every backslash is removed before parsing, so an escaped slash such as \/ inside the
            // Base64 image text becomes a plain /.
            jsonMealImage = jsonMealImage.replace("\\", "");

            Log.i("DLMealRecordService", "result =" + result);
            Log.i("DLMealRecordService", "jsonMealImage=" + jsonMealImage);

            long difftime=System.currentTimeMillis() - starttime;
            Log.i("DLMealRecordService","result jsonMealImage diff="+difftime +" mill seconds");

            if ("0".equals(result)) {
                JSONArray jArray = new JSONArray(jsonMealImage);
 
                
                // Unlike the sport and heart-rate services, entries are processed from first to
                // last.
                for (int i=0; i < jArray.length(); i++){

					Log.i("DLMealRecordService", " i = " + i);
					
					JSONObject jObject = jArray.getJSONObject(i);
					if (jObject!=null){
						
						String type = jObject.getString("Type");
						String date = jObject.getString("Date");
						String time = jObject.getString("Time");
						
						// A time such as "12:15" has only two colon-separated parts and becomes
						// "12:15:00".
						if (time.split(":").length<3)
						  time+=":00";     //not fully qualified time format
						
						String remark = jObject.getString("Remark");
						int serverId = jObject.getInt("ServerId");
						String fooddatabase = jObject.getString("FoodDataBase");
						String updateTime = jObject.getString("UpdateTime");
						String Model = jObject.getString("Model");
						String strheat = jObject.getString("Heat");
						// Heat stays at -1.0 when the server value does not parse, because the
						// exception is swallowed.
						double heat=-1.0;
						try{
						  if (strheat!=null){ heat=Double.parseDouble(strheat);}
						}catch(Exception e){}
						
						
						String img1coded = jObject.getString("CommentId");
				    	// CommentId likewise stays at -1 when the value is not an integer.
				    	int CommentId=-1;
						try{
							if (img1coded!=null){CommentId=Integer.parseInt(img1coded);}
						} catch (Exception e){}
							
						// Img1 to Img9 are each optional: a missing key or an empty string leaves
						// that image null, otherwise its Base64 text is decoded to bytes.
						// img1coded is reused to hold each image's text in turn. Invalid Base64
						// throws and ends the run with "-1".
						img1coded = jObject.has("Img1") ? jObject.getString("Img1") : null; 
						byte[] img1 = null;
						if (img1coded!=null && img1coded.length()>0){
						 	img1 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img2") ? jObject.getString("Img2") : null;
 
						byte[] img2=null;
						if (img1coded!=null && img1coded.length()>0){
							img2 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img3") ? jObject.getString("Img3") : null;
					 
						byte[] img3=null;
						if (img1coded!=null && img1coded.length()>0){
							img3 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img4") ? jObject.getString("Img4") : null;
						byte[] img4=null;
						if (img1coded!=null && img1coded.length()>0){
							img4 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img5") ? jObject.getString("Img5") : null;
						byte[] img5=null;
						if (img1coded!=null && img1coded.length()>0){
							img5 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img6") ? jObject.getString("Img6") : null;
						byte[] img6=null;
						if (img1coded!=null && img1coded.length()>0){
							img6 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img7") ? jObject.getString("Img7") : null;
						byte[] img7=null;
						if (img1coded!=null && img1coded.length()>0){
							img7 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img8") ? jObject.getString("Img8") : null;
						byte[] img8=null;
						if (img1coded!=null && img1coded.length()>0){
							img8 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						img1coded = jObject.has("Img9") ? jObject.getString("Img9") : null;
						byte[] img9=null;
						if (img1coded!=null && img1coded.length()>0){
							img9 = Base64.decode(img1coded, Base64.DEFAULT);
						}
						
						int autoincremental=0;
						MealRecord mealRecord = new MealRecord(userinfo.getUserId(), type, date, time, img1, img2, img3, img4, img5,
								img6, img7, img8, img9, remark, serverId, autoincremental, null, CommentId, heat);
						mealRecord.set_foodDataBase(fooddatabase);
						
						// Model decides what happens: "Insert" adds a row, "Update" overwrites the
						// local row that matches the server id, and any other value is skipped.
						if (Model.equals("Insert")){
							
							// On insert the update date is set only when one is given; on update
							// it is always overwritten, even with an empty string.
							if (updateTime.length() > 0 )
								mealRecord.setMealUpdateDate(updateTime);
							dbHelper.addMealRecord(mealRecord);
							
						}else if (Model.equals("Update")){
							
							// The local id found for this server id is parsed as an int; a result
							// that is not numeric throws, stops the remaining entries and returns
							// "-1".
							String mealrecordid = dbHelper.getMealRecordIdByServerId(String.valueOf(serverId));
							mealRecord.setMealUpdateDate(updateTime);
							mealRecord.setMealRecordId(Integer.parseInt(mealrecordid));
							
							dbHelper.updateMealRecord(mealRecord);
						}
					
					}
				}

            }

        }
        catch (SSLHandshakeException e) {
            // onHandleIntent shows the security-expired dialog for this code instead of
            // broadcasting.
            result = "-2";
        }
        catch (Exception e) {
        	
            e.printStackTrace();
            result = "-1";
        }

        return result;
    }

}
