/*
 * Downloads the current user's sport records, each with up to nine images, from a SOAP history
 * service and stores them in the local database. onHandleIntent calls downloadData. It first sends
 * the server ids of records already held locally as one comma-joined string. It then saves the
 * server's user id, parses the returned JSON array into SportRecord rows and, for a fixed list of
 * sport types, fetches a text remark through HttpUtil. downloadData returns the server's result
 * code, "-1" on any other failure or "-2" on a TLS handshake failure. Every code except "-2" is
 * broadcast to this package, and "-2" shows the security-expired dialog instead.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.zendarel.utility.HttpUtil;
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

import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class DownLoadSportRecordService extends MainService {
	private final static String TAG = "DownLoadSport";
	
    @Override
    public void onCreate() {
        super.onCreate();
    }	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A "-2" result returns before the broadcast, so receivers get no reply for that run.
		String result = downloadData();
		if ("-2".equals(result))
		{
			showSecurityExpiredDialog();
			return;
		}
        Intent localIntent = new Intent();
        localIntent.setAction("WowGoHealth_DOWN_LOAD_SPORT_RECORD_SERVICE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery of the broadcast to receivers inside this app.
        localIntent.setPackage(getPackageName());
        localIntent.putExtra("result", result);
        sendBroadcast(localIntent);
	}

	private String downloadData()
	{
		String result;
		// Collects the server ids of the local records: server ids 5, 9 and 12 give "5,9,12", and
		// no records or a null array give an empty string. If the database read throws, the error
		// is only printed and whatever was already appended is still sent.
		StringBuilder id = new StringBuilder();
		try
		{
			SportRecord[] records = dbHelper.getSportRecordByUserId (userinfo.getUserId());
			if (records != null)
			{
				for (int i=0; i<records.length; i++)
				{
					id.append(records[i].getServerId());
					if (i != records.length-1)
						id.append(",");
				}
			}
			Log.i(TAG, "id = " + id);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try
		{
            final String SOAP_ACTION = "http://tempuri.org/GetSportImageRecordV2";
            final String METHOD_NAME = "GetSportImageRecordV2";
            final String NAMESPACE = "http://tempuri.org/";
            final String URL = "https://cloud1.healthcloud.example/HealthWebService/HistoryRecord.asmx";
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                        
            PropertyInfo  pi1 = new PropertyInfo();
            pi1.setName("userAccount");
            pi1.setValue(userinfo.getEncryptUserName());
            request.addProperty(pi1);

            PropertyInfo  pi2 = new PropertyInfo();
            pi2.setName("password");
            pi2.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pi2);
            
            PropertyInfo  pi3 = new PropertyInfo();
            pi3.setName("strId");
            pi3.setValue(id.toString());
            request.addProperty(pi3);
                        
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            new MarshalDate().register(envelope); // 序列化 时间 类型变量 
                        
            HttpTransportGolden aht = new HttpTransportGolden(URL);
            aht.call(SOAP_ACTION, envelope);
            SoapObject response = (SoapObject) envelope.bodyIn;
            result = response.getProperty("GetSportImageRecordV2Result").toString();
            // userId must parse as an integer, or a NumberFormatException reaches the generic
            // catch and the method returns "-1". The id is written to the user table before result
            // is checked, so it is stored whatever code the server sent.
            int userId = Integer.parseInt(response.getProperty("userId").toString());
            
            Log.d(TAG, "result = " + result + ", serverUserId = " + userId);
            
            dbHelper.updateUserTable_ServerUserId (userinfo.getUserId(), userId);
            
            String jsonSportImage = response.getProperty("jsonSportImage").toString();
            jsonSportImage.replace("\\", "");

            // Logs the JSON in slices of at most 4000 characters: a 9500-character reply is logged
            // as 0–4000, 4000–8000 and 8000–9500.
            if (jsonSportImage.length() > 4000)
            {
	        	int start=0;
	        	int end = 0;
	        	while (start < jsonSportImage.length())
	        	{
	        		end = start + 4000;
	        		if (end < jsonSportImage.length())
	        		{
	        			Log.i(TAG, jsonSportImage.substring(start, end));
	        		}
	        		else
	        		{
	        			Log.i(TAG, jsonSportImage.substring(start));
	        		}
	        		
	        		start = end;
	        	}
            }
            else
            {
	        	Log.i(TAG, jsonSportImage);
            }
                    
	        	
            // Only result "0" leads to parsing; any other server code is returned as is, with no
            // records stored.
            if ("0".equals(result))
            {
            	JSONArray jsonAry = new JSONArray(jsonSportImage);
            	// Walks the array from last element to first, so rows are inserted in reverse of
            	// the server's order.
            	for (int i=jsonAry.length()-1; i>-1; i--)
            	{
	            	JSONObject jsonObject = jsonAry.getJSONObject(i);
	            	if (jsonObject != null)
	            	{
	        			String sportType = jsonObject.getString("Type");
	        			String sportName = jsonObject.getString("TypeName");
	        			String sportRemark = jsonObject.getString("Remark");
	        			// Calorie comes as a string and is parsed, so a non-numeric value throws
	        			// and ends the whole download with "-1".
	        			float cal = Float.parseFloat(jsonObject.getString("Calorie"));
	        			int min = jsonObject.getInt("RunMinutes");
						String date = jsonObject.getString("RecordTime");
						// A RecordTime with fewer than three colon-separated parts gets ":00"
						// appended, so a time ending "08:30" becomes "08:30:00".
						String pdate[] = date.split(":");
						if (pdate.length < 3)
								date = date + ":00";
						int server_id = jsonObject.getInt("ServerId");
						String dis = jsonObject.getString("Distance");
						int stepNum = jsonObject.getInt("FootSteps");
						String heart = jsonObject.getString("AutoMeasure");
						// Each of the nine images stays null when its key is absent or its string
						// is empty. Otherwise it is Base64-decoded, and invalid Base64 throws and
						// ends the download with "-1".
						byte[] Img1 = null;
						byte[] Img2 = null;
						byte[] Img3 = null;
						byte[] Img4 = null;
						byte[] Img5 = null;
						byte[] Img6 = null;
						byte[] Img7 = null;
						byte[] Img8 = null;
						byte[] Img9 = null;
						if (jsonObject.has("Img1"))
						{
							if (jsonObject.getString("Img1").length() > 0)
							{
								Img1 = Base64.decode(jsonObject.getString("Img1"), Base64.DEFAULT);
	  	                    }
						}
	  	                
						if (jsonObject.has("Img2"))
						{
							if (jsonObject.getString("Img2").length() > 0)
							{
								Img2 = Base64.decode(jsonObject.getString("Img2"), Base64.DEFAULT);
							}
						}
	  	                    					
	  	                if (jsonObject.has("Img3"))
	  	                {
		  	                if (jsonObject.getString("Img3").length() > 0)
		  	                {
		  	                	Img3 = Base64.decode(jsonObject.getString("Img3"), Base64.DEFAULT);
		  	                }
	  	                }
	  	                    					
	  	                if (jsonObject.has("Img4"))
	  	                {
		  	                if (jsonObject.getString("Img4").length() > 0)
		  	                {
										Img4 = Base64.decode(jsonObject.getString("Img4"), Base64.DEFAULT);
		  	                }
	  	                }
	  	                    					
	  	                if (jsonObject.has("Img5"))
	  	                {
		  	                if (jsonObject.getString("Img5").length() > 0)
		  	                {
		  	                	Img5 = Base64.decode(jsonObject.getString("Img5"), Base64.DEFAULT);
		  	                }
	  	                }
							
	  	                if (jsonObject.has("Img6"))
	  	                {
			  	            if (jsonObject.getString("Img6").length() > 0)
			  	            {
			  	                Img6 = Base64.decode(jsonObject.getString("Img6"), Base64.DEFAULT);
			  	            }
	  	                }
							
	  	                if (jsonObject.has("Img7"))
	  	                {
								if (jsonObject.getString("Img7").length() > 0)
								{
			  	                	Img7 = Base64.decode(jsonObject.getString("Img7"), Base64.DEFAULT);
			  	                }
	  	                }
	  	                    					
	  	                if (jsonObject.has("Img8"))
	  	                {
			  	            if (jsonObject.getString("Img8").length() > 0)
			  	            {
			  	            	Img8 = Base64.decode(jsonObject.getString("Img8"), Base64.DEFAULT);
			  	            }
	  	                }
	  	                    					
	  	                if (jsonObject.has("Img9"))
	  	                {
			  	            if (jsonObject.getString("Img9").length() > 0)
			  	            {
			  	            	Img9 = Base64.decode(jsonObject.getString("Img9"), Base64.DEFAULT);
			  	            }
	  	                }
	  	                    					
						SportRecord sportRecord= new SportRecord(
							userinfo.getUserId(), sportType, sportName, sportRemark, cal, min, date, dis, stepNum, heart,
							Img1, Img2, Img3, Img4, Img5, Img6, Img7, Img8, Img9, server_id, 0);
						
						// Rows are added one by one as they are parsed, so a failure on a later
						// element leaves the earlier rows stored.
						dbHelper.addSportRecord(sportRecord);
						// sport types whose text remark is fetched separately
	        			switch (sportType)
						{
	        				case "2115":
	        				case "2116":
	        				case "2117":
	        				case "2118":
	        				case "2119":
	        				case "2120":
	        				case "2121":
	        				case "2122":
	        				case "2123":
	        				case "2134":
	        				case "2135":
	        				case "2136":
	        				case "2137":
	        				case "2138":
	        				case "2139":
	        				case "2140":
	        				case "2141":
	        				case "2142":
	        				case "2143":
	        				case "2144":
	        				case "2145":
	        				case "2157":
	        				case "2158":
	        				case "2159":
	        				case "2160":
	        				case "2161":
	        				case "2162":
	        				case "2163":
	        				case "2164":
	        				case "2165":
	        				case "2166":
	        				case "2167":
	        				case "2168":
	        					// Builds the key from the server user id and the first two
	        					// "/"-separated parts of the date: userId 42 and a date starting
	        					// "P/Q/" give "42PQ". A date without "/" throws
	        					// ArrayIndexOutOfBoundsException and the result is "-1".
	        					String recordDate[] = date.split ("/");
	        					String sRecordDate = recordDate[0] + recordDate[1];
	        					Log.d(TAG, "recordDate = " + sRecordDate);
	        					String ptnKey = userId + sRecordDate;
	        					Log.d(TAG, "ptnKey = " + ptnKey + "sport : " + sportType);
	        					// The remark returned by HttpUtil overwrites the stored text
	        					// remark of the row with the same server id.
	        					String remark = HttpUtil.executeGetMethod(String.valueOf(server_id), ptnKey, heart);
	        					
	        					//update record remark
	        					dbHelper.updateSportTextRemark(remark, server_id);
										break;
									default:
										break;
	        			}
	            	}
            	}
            }
        } catch (SSLHandshakeException sslex) {
        	result = "-2";
        } catch (Exception ex) {
        	ex.printStackTrace();
        	result = "-1";
        }
		return result;
	}

	
}
