/*
 * Sends each sport record passed in the intent to a SOAP web service, one call per record,
 * attaching up to nine pictures as Base64. A record with server id 0 is added through AddRecord,
 * or through AddRecord_L10N when the theme supports L10N; any other record is sent to UpdateRecord
 * with its sportId. onHandleIntent reads the "SptDatas" array, calls uploadData, shows the
 * security-expired dialog on "-2", and otherwise broadcasts the result inside this app. When the
 * service returns "0", the new server id and an update flag of 0 are saved back to the database.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainService;

import javax.net.ssl.SSLHandshakeException;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.lanritro.NewOrEditSportRecord;
import tw.com.lanritro.SportCalendar;
import tw.com.meldarix.wghserieslibrary.entity.SportRecord;

public class SportRecordUploadService extends MainService {

	public SportRecordUploadService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromActivity = intent.getStringExtra("FromActivity");
		String result="";
		// Each element must be a SportRecord, because uploadData casts it; a failed cast makes the
		// whole upload return "-1".
		result=uploadData(intent.getParcelableArrayExtra("SptDatas"));
		if("-2".equals(result)){
			showSecurityExpiredDialog();
			return;
		}
		Intent intentR = new Intent();
		// Both known callers get the same action; any other FromActivity value leaves the intent
		// without an action, and it is still sent.
		if(fromActivity.equals(NewOrEditSportRecord.class.toString())){
			intentR.setAction("WowGoHealth_UPLOAD_SPORT_RECORD_SERVICE");
		}else if(fromActivity.equals(SportCalendar.class.toString())){
			intentR.setAction("WowGoHealth_UPLOAD_SPORT_RECORD_SERVICE");
		}

		intentR.addCategory(Intent.CATEGORY_DEFAULT);
			intentR.setPackage(getPackageName());
			intentR.putExtra("result", result);
			sendBroadcast(intentR);
	}
	/**
	 * Returns the service code of the last record sent, "" for an empty array, "-2" on an SSL
	 * handshake failure, or "-1" on any other exception. Either exception stops the remaining
	 * records, but earlier successes stay saved.
	 */
	private String uploadData(Parcelable[] sptDatas){
		byte[][] byteImage1 = null;
		byte[][] byteImage2 = null;
		byte[][] byteImage3 = null;
		String methodname="";
		String soapAction="";
		// The method name chosen here also names the response property: "AddRecord_L10NResult" or
		// "AddRecordResult".
		if(CustomThemeHelper.getInstance().supportL10N()){
			soapAction = "http://tempuri.org/AddRecord_L10N";
			methodname = "AddRecord_L10N";
		}else{
			soapAction = "http://tempuri.org/AddRecord";
			methodname = "AddRecord";
		}
		String result="";
		try {
			int sptLength = sptDatas.length;
			for(int i=0;i<sptLength;i++){
				SportRecord sptData = (SportRecord)sptDatas[i];
				int sportId = sptData.getServerId();
				// Each of the three part queries is indexed as a three-element array, and together
				// they fill picture slots 1 to 9 in order.
				byteImage1 = dbHelper.getSportPicturesBySportRecordIdPart1(sptData.getSportRecordId());
				sptData.setBtImg1(byteImage1[0]);
				sptData.setBtImg2(byteImage1[1]);
				sptData.setBtImg3(byteImage1[2]);
				
				byteImage2 = dbHelper.getSportPicturesBySportRecordIdPart2(sptData.getSportRecordId());
				sptData.setBtImg4(byteImage2[0]);
				sptData.setBtImg5(byteImage2[1]);
				sptData.setBtImg6(byteImage2[2]);
				
				byteImage3 = dbHelper.getSportPicturesBySportRecordIdPart3(sptData.getSportRecordId());
				sptData.setBtImg7(byteImage3[0]);
				sptData.setBtImg8(byteImage3[1]);
				sptData.setBtImg9(byteImage3[2]);
				// A sportType that is not numeric throws here and ends the run with "-1".
				int sportType = Integer.parseInt(sptData.getSportType());
				int sportMinutes = sptData.getRunMinutes();
				String recordTime = sptData.getRecordTime().replace("/", "-");
				String[] recordTimeChecker = recordTime.split(":");
				// Fewer than three colon-separated parts means there are no seconds: "yyyy-MM-dd
				// 13:27" gets ":" plus the current second from GetDateTimeUtil, then becomes
				// "yyyy-MM-ddT13:27:SS".
				if(recordTimeChecker.length <3){
					GetDateTimeUtil getdatetime = new GetDateTimeUtil();
					recordTime+=":"+getdatetime.getSecond();
					recordTime=recordTime.replace(" ", "T");
				}else{
					recordTime=recordTime.replace(" ", "T");
				}
				String distance = sptData.getdistance();
				int footSteps = sptData.getfootsteps();
				int calorie = (int)sptData.getCalorie();
				String autoMeasure = sptData.getautomeasure();
				String remark = sptData.getTextRemark();
				SoapObject soapObject2 = null;
				// A server id of 0 means the record has not reached the server yet, so it is added
				// rather than updated.
				if(sportId == 0)
					soapObject2 = new SoapObject("http://tempuri.org/", methodname);
				else
					soapObject2 = new SoapObject("http://tempuri.org/", "UpdateRecord");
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
				propAfd.setName("sportMinutes");
				propAfd.setValue(sportMinutes);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("recordTime");
				propAfd.setValue(recordTime);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("distance");
				// A null distance is sent as "0".
				if(distance == null)
					distance = "0";
				propAfd.setValue(distance);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("footSteps");
				propAfd.setValue(footSteps);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("calorie");
				propAfd.setValue(calorie);
				soapObject2.addProperty(propAfd);
				propAfd=new PropertyInfo();
				propAfd.setName("autoMeasure");
				propAfd.setValue(autoMeasure);
				soapObject2.addProperty(propAfd);
				
				propAfd=new PropertyInfo();
				propAfd.setName("memo");
				propAfd.setValue(remark);
				soapObject2.addProperty(propAfd);
				// sportId is sent only in UpdateRecord requests, to identify the server record.
				if(sportId != 0){
					propAfd=new PropertyInfo();
					propAfd.setName("sportId");
					propAfd.setValue(sportId);
					soapObject2.addProperty(propAfd);
				}
				// Pictures that are null are left out of the request entirely, not sent as empty
				// values.
				if(sptData.getBtImg1() != null)
					soapObject2.addProperty("img1", Base64.encode(sptData.getBtImg1()));
				if(sptData.getBtImg2() != null)
					soapObject2.addProperty("img2", Base64.encode(sptData.getBtImg2()));
				if(sptData.getBtImg3() != null)
					soapObject2.addProperty("img3", Base64.encode(sptData.getBtImg3()));
				if(sptData.getBtImg4() != null)
					soapObject2.addProperty("img4", Base64.encode(sptData.getBtImg4()));
				if(sptData.getBtImg5() != null)
					soapObject2.addProperty("img5", Base64.encode(sptData.getBtImg5()));
				if(sptData.getBtImg6() != null)
					soapObject2.addProperty("img6", Base64.encode(sptData.getBtImg6()));
				if(sptData.getBtImg7() != null)
					soapObject2.addProperty("img7", Base64.encode(sptData.getBtImg7()));
				if(sptData.getBtImg8() != null)
					soapObject2.addProperty("img8", Base64.encode(sptData.getBtImg8()));
				if(sptData.getBtImg9() != null)
					soapObject2.addProperty("img9", Base64.encode(sptData.getBtImg9()));
				
				SoapSerializationEnvelope envelope2 = new SoapSerializationEnvelope(110);
				envelope2.bodyOut = soapObject2;
				envelope2.dotNet = true;
				envelope2.setOutputSoapObject(soapObject2);
				MarshalDate md = new MarshalDate();
				md.register(envelope2);
				HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.upload.example/HealthWebService/Sport.asmx");
				if(sportId == 0)
					ht.call(soapAction, envelope2);
				else
					ht.call("http://tempuri.org/UpdateRecord", envelope2);
				SoapObject retSoap = (SoapObject) envelope2.bodyIn;
				if(sportId == 0)
					result = retSoap.getProperty(methodname+"Result").toString();
				else
					result = retSoap.getProperty("UpdateRecordResult").toString();
				Log.i("SportRecordUpload", result);
				// Only "0" changes local data; any other code is logged, and the loop continues,
				// with the next record overwriting result.
				if("0".equals(result)){
					if(sportId == 0){ //回傳 Server Data Id
						// For an add, the reply's serverId becomes the record's server id, so the
						// next upload of this record goes through UpdateRecord.
						sportId = Integer.parseInt(retSoap.getProperty("serverId").toString());
						sptData.setServerId(sportId);
					}
					sptData.setUpdateFlag(0);
					dbHelper.updateSportRecord(sptData);
					
				}
			}
		} catch (SSLHandshakeException e) {
			return "-2";
		} catch (Exception e) {
			return "-1";
		}
		return result;
	}
}
