/*
 * Uploads the current user's pending sport records to a SOAP web service, packing consecutive
 * records that share a date into one JSON array per request. onHandleIntent builds a memo from the
 * app version, device brand, model, SDK level and wristband MAC address, then calls uploadData. It
 * either shows the security-expired dialog when the result is "-2" or broadcasts the result inside
 * this app. uploadData makes two database passes before sending: the first snaps each record to
 * the end of its hour and saves it, and the second drops records with invalid times and groups the
 * rest. After each successful call, the server ids it returns are written back to the matching
 * local rows.
 */
package com.zendarel.service;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class SportRecordJsonUploadService extends MainService {
	public static final String ServerName = "WowGoHealth_UPLOAD_JSON_SPORT_RECORD_SERVICE";
	private static final String TAG=SportRecordJsonUploadService.class.getSimpleName();
	/**
	 * Set true at the start of onHandleIntent and cleared at its end; static so other code in the
	 * same process can read it without a reference to the service.
	 */
	public static boolean isUploading=false;

	public SportRecordJsonUploadService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		isUploading=true;
		PackageManager pm = getPackageManager();
		String pkName=this.getPackageName();
		// These stay empty when their lookups fail, so the memo is still built with blank parts.
		String versionName="";
		String result="";
		String remark="";
		try {
			versionName=pm.getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Any exception here, for example when no wristband info is stored, leaves the MAC part of
		// the memo empty.
		try {
			remark=DatabaseProvider.getInstance().getWristbandDao().getUserWristbandInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The memo joins the prefix and version with an underscore, then the brand, model, SDK_INT
		// and MAC with single spaces.
		result=uploadData("WowGoHealth_"+versionName+" "+Build.BRAND+" "+Build.MODEL+" "+Build.VERSION.SDK_INT+" "+remark, intent.getStringExtra("SportType"), intent.getStringExtra("AutoMeasure"));
		// "-2" only comes from an SSL handshake failure, and in that case no result broadcast is
		// sent.
		if("-2".equals(result)){
			showSecurityExpiredDialog();
		}else{
			Intent intentR = new Intent();
			intentR.setAction(SportRecordJsonUploadService.ServerName);
			intentR.addCategory(Intent.CATEGORY_DEFAULT);
			// setPackage limits delivery of the broadcast to receivers in this app.
			intentR.setPackage(getPackageName());
			intentR.putExtra("result", result);
			sendBroadcast(intentR);
		}
		isUploading=false;
	}
	/**
	 * Returns "0", or "1" if any day's upload got result 1 or failed on the way, the server's own
	 * code for any other result (e.g. "2" for a wrong password), or "-2" on an SSL handshake failure.
	 * The extras only seed sportType and autoMeasure; the first pending record overrides both for
	 * every request.
	 */
	private String uploadData(String ApkNameVersionAndroidVersionMacAddress, String _sportType, String _autoMeasure){
		SportRecord[] notUploadSportRecord=null;
		String sportType=_sportType;
		String autoMeasure=_autoMeasure;
		String returnCode="0";
		try {
			notUploadSportRecord = dbHelper.getNotUploadSportRecordByUserId(userinfo.getUserId(), null,"Y");
			for(int i=0,length=notUploadSportRecord.length;i<length;i++){
				SportRecord sRecord = notUploadSportRecord[i];
				String sRecordDate=sRecord.getRecordTime();
				Log.d(TAG,"SportRecord Id = "+sRecord.getSportRecordId()+" Time = "+sRecordDate+" Steps = "+sRecord.getfootsteps());
				// split(":")[0] keeps the date and hour, so "yyyy/MM/dd 13:27:10" becomes
				// "yyyy/MM/dd 13:59:59".
				sRecordDate=sRecordDate.split(":")[0]+":59:59";
				sRecord.setRecordTime(sRecordDate);
				String ret = dbHelper.addOrUpdateSportRecord(sRecord);
				// Any return other than "0" or this record's own id causes this record to be
				// deleted after the save.
				if(!ret.equals("0") && !ret.equals(String.valueOf(sRecord.getSportRecordId()))){
					dbHelper.deleteSportRecord(sRecord);
					Log.d(TAG,"deleteSportRecord Id = "+sRecord.getSportRecordId()+" Steps = "+sRecord.getfootsteps());
				}
			}
		} catch (Exception e) {
			// A failure in this first pass is only logged; the grouping pass below still runs.
			e.printStackTrace();
		}
		
		ArrayList<SportRecord> sptList = new ArrayList<SportRecord>();
		String sportRecordDate="";
		try {
			// The list is reloaded because the first pass changed record times and may have
			// deleted rows.
			notUploadSportRecord = dbHelper.getNotUploadSportRecordByUserId(userinfo.getUserId(), null,"Y");
			
			JSONArray jsonArray=new JSONArray();
			for(int i=0,length=notUploadSportRecord.length;i<length;i++){
				SportRecord sRecord = notUploadSportRecord[i];
				// Records whose time fails the check are removed from the database and never sent.
				if(recordTimeIsValid(sRecord)==false){
					dbHelper.deleteSportRecord(sRecord);
					continue;
				}
				// An empty sportRecordDate marks the first valid record, which starts the first
				// group.
				if(sportRecordDate.equals("")){
					sportType=sRecord.getSportType();
					autoMeasure=sRecord.getautomeasure();
					JSONObject jsonObj = new JSONObject();
					try {
						// Slashes become dashes, and every value except distance is sent as a
						// string; calorie is cut to an int first, so 12.9 becomes "12".
						jsonObj.put("recordTime", sRecord.getRecordTime().replace("/", "-"));
						jsonObj.put("footSteps", String.valueOf(sRecord.getfootsteps()));
						jsonObj.put("sportMinutes", String.valueOf(sRecord.getRunMinutes()));
						jsonObj.put("distance", sRecord.getdistance());
						jsonObj.put("calorie", String.valueOf((int)sRecord.getCalorie()));
						jsonArray.put(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					// Only the date part is compared, so all hours of one day join the same array
					// while the records are adjacent in the list.
					if(sRecord.getRecordTime().split(" ")[0].equals(sportRecordDate)){
						JSONObject jsonObj = new JSONObject();
						try {
							jsonObj.put("recordTime", sRecord.getRecordTime().replace("/", "-"));
							jsonObj.put("footSteps", String.valueOf(sRecord.getfootsteps()));
							jsonObj.put("sportMinutes", String.valueOf(sRecord.getRunMinutes()));
							jsonObj.put("distance", sRecord.getdistance());
							jsonObj.put("calorie", String.valueOf((int)sRecord.getCalorie()));
							jsonArray.put(jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						// A new date closes the current array: its JSON text becomes the
						// textRemark of a new group record, and the array restarts with this
						// record.
						Log.d(TAG,"jsonArray="+jsonArray);
						String textRemark=jsonArray.toString();
						sptList.add(new SportRecord(sportType, textRemark, autoMeasure));
						jsonArray=new JSONArray();
						JSONObject jsonObj = new JSONObject();
						try {
							jsonObj.put("recordTime", sRecord.getRecordTime().replace("/", "-"));
							jsonObj.put("footSteps", String.valueOf(sRecord.getfootsteps()));
							jsonObj.put("sportMinutes", String.valueOf(sRecord.getRunMinutes()));
							jsonObj.put("distance", sRecord.getdistance());
							jsonObj.put("calorie", String.valueOf((int)sRecord.getCalorie()));
							jsonArray.put(jsonObj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				// Updated after every valid record, so the next record is compared with this one's
				// date.
				sportRecordDate=sRecord.getRecordTime().split(" ")[0];				
			}
			Log.d(TAG,"jsonArray="+jsonArray);
			// Adds the last open group; the "[]" check skips it when no valid records were found.
			if( ! jsonArray.toString().equals("[]") ){
				String textRemark=jsonArray.toString();
				sptList.add(new SportRecord(sportType, textRemark, autoMeasure));
			}
		} catch (Exception e) {
			// Groups added before an exception are still uploaded below.
			e.printStackTrace();
		}
		
		Log.d(TAG,"sptList length = "+ sptList.size());
		for(SportRecord sRecord : sptList){
			SoapObject soapObject2 = null;
			String textRemark="";
			try {
				textRemark=sRecord.getTextRemark();
				soapObject2 = new SoapObject("http://tempuri.org/", "AddRingRecords");
				// 110 is the ksoap2 version constant for SOAP 1.1.
				SoapSerializationEnvelope envelope2 = new SoapSerializationEnvelope(110);
				PropertyInfo propAfd=new PropertyInfo(); 
				propAfd.setName("id"); 
				propAfd.setValue(userinfo.getEncryptUserName()); 
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo(); 
				propAfd.setName("password"); 
				propAfd.setValue(userinfo.getEncryptUserPwd()); 
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("sportType");
				propAfd.setValue(sportType);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("recordData");
				propAfd.setValue(textRemark);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("memo");
				propAfd.setValue(ApkNameVersionAndroidVersionMacAddress);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("autoMeasure");
				propAfd.setValue(autoMeasure);
				soapObject2.addProperty(propAfd);
				envelope2.bodyOut = soapObject2;
				// dotNet makes ksoap2 serialize the request in the form expected by .NET services.
				envelope2.dotNet = true;
				envelope2.setOutputSoapObject(soapObject2);
				MarshalDate md = new MarshalDate();
				md.register(envelope2);
				HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.upload.example/HealthWebService/Sport.asmx");
				ht.debug = false;
				ht.call("http://tempuri.org/AddRingRecords", envelope2);
				SoapObject retSoap = (SoapObject) envelope2.bodyIn;
				String returnData = retSoap.getProperty("AddRingRecordsResult").toString();
				// On "0", storedRecords holds a JSON array of recordTime/serverId pairs, one per
				// accepted entry.
				if(returnData.equals("0")) {
					String serverId = retSoap.getProperty("storedRecords").toString();
					Object obj =					
							new JSONTokener(serverId).nextValue();
					JSONArray jsonArray = (JSONArray) obj;
					for (int i = 0; i < jsonArray.length(); i++) {  
						JSONObject job = jsonArray.getJSONObject(i);
						// Converts "yyyy-MM-ddT13:59:59" back to "yyyy/MM/dd 13:59:59" to match
						// the stored time, then saves the server id with flag "0".
						dbHelper.updateJsonSportRecord(job.getString("recordTime").replace("-", "/").replace("T", " "), job.getString("serverId"), "0");
					}
				}else if(returnData.equals("1")){
					// On result 1, the phone info and the request dump are saved as
					// "Log_yyyy_MMdd_HHmmss_SSS.txt" under errorLog, and that file is passed to
					// the app-log service.
					returnCode="1";
					String logTxt="";
					logTxt+=CommonFunction.getPhoneInfo(this)+"\n";
					logTxt+=soapObject2 + "\n";
					Locale locale = Locale.US;
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MMdd_HHmmss_SSS", locale);
				    String logFile="Log_"+sdf.format(new Date())+".txt";
				    commfunc.saveFileToInternalStorage(this, "errorLog", logFile, logTxt);
				    String actionAPK="Android/WowGoHealth";
					commfunc.callAddAppLogService(this, "AddRingRecords"+" return 1(Exception)", "errorLog", actionAPK, logFile,false);
				}else{
					// returnCode is never reset to "0", so after all groups it holds the code from
					// the last group that did not succeed.
					returnCode=returnData;
				}
			} catch (SSLHandshakeException e) {
				// An SSL handshake failure stops the loop, and any remaining groups are not sent.
				return "-2";
			} catch (Exception e) {
				e.printStackTrace();
				// Any other failure marks the run as "1" and moves on to the next group.
				returnCode="1";
			}
			try {
				// Waits 50 ms between consecutive service calls.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return returnCode;
	}
	/**
	 * Expects "yyyy/MM/dd HH...". It accepts year 2000–2200, month 1–12, day 1–31 without any
	 * per-month check, and hour 0–24. Any parse failure counts as invalid.
	 */
	private boolean recordTimeIsValid(SportRecord sRecord) {
		try {
			String entireRecordTime = sRecord.getRecordTime();
			String recordDate = entireRecordTime.split(" ")[0];
			String recordTime = entireRecordTime.split(" ")[1];
			int year = Integer.parseInt(recordDate.split("/")[0]);
			int month = Integer.parseInt(recordDate.split("/")[1]);
			int day = Integer.parseInt(recordDate.split("/")[2]);
			int hour = Integer.parseInt(recordTime.split(":")[0]);
			if(year >2200 || year < 2000 || month>12 || month<1 || day>31 || day<1 || hour>24 || hour<0)
				return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
