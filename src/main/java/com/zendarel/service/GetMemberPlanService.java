/*
 * Downloads the member's plan from GetMemberPlan, decrypts the returned XML, and copies each
 * Table0 row into the mp field and into the local user tables. onHandleIntent resets mp to a blank
 * plan before each call, so a failed or empty reply broadcasts that blank plan together with the
 * result code. On "-2" it shows the security-expired dialog instead of broadcasting. mHandler is
 * built in onCreate and lets setData post an XML parse error as a Toast to the thread that ran
 * onCreate.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.MainService;

import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;

public class GetMemberPlanService extends MainService {

	public static final String ServiceName = "WowGoHealth_GET_MEMBER_PLAN_SERVICE";
	/**
	 * Bound to the thread that ran onCreate. It is null until onCreate runs, and the parse-error
	 * path in setData depends on it.
	 */
	public Handler mHandler;

	public MemberPlan mp;
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		mHandler = new Handler();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A fresh blank plan for each intent, so values from an earlier call never leak into this
		// broadcast.
		mp = new MemberPlan(0,"","",0,
						"","",0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,
						0,0,0,0,"","","","","","","","","","");

		String result = getMemberPlan();
		if("-2".equals(result))
		{
			showSecurityExpiredDialog();
		}
		else
		{
			try{
				Intent i = new Intent();                            
				i.setAction("WowGoHealth_GET_MEMBER_PLAN_SERVICE");                       
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.setPackage(getPackageName());
				i.putExtra("result", result);
				i.putExtra("data", mp);
				sendBroadcast(i);
			}catch(Exception e)
			{
				Log.e("GetMemberPlan","Failed to send broadcast: "+e.getMessage());
			}
		}
	}
	
	private String getMemberPlan()
	{
		String result = "";		
		
		try{
			SoapObject request = new SoapObject("http://tempuri.org/", "GetMemberPlan");
			PropertyInfo userNamePi = new PropertyInfo();
			userNamePi.setName("userAccount");
			userNamePi.setValue(userinfo.getEncryptUserName());// id p0
			request.addProperty(userNamePi);
			PropertyInfo userPwdPi = new PropertyInfo();
			userPwdPi.setName("password");
			userPwdPi.setValue(userinfo.getEncryptUserPwd());// password p1
			request.addProperty(userPwdPi);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			
			new MarshalDate().register(envelope);

			HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud1.health.example/WebService/Plan.asmx");
			androidHttpTransport.call("http://tempuri.org/GetMemberPlan", envelope);
			
			SoapObject soapObject = (SoapObject) envelope.bodyIn;
			result = soapObject.getProperty("GetMemberPlan"+"Result").toString();
			Log.i("GetMemberPlanService", "result ="+result);
			// Only a "0" reply is decrypted and passed to setData. A RuntimeException thrown from
			// setData lands in the generic catch below and turns the result into "-1".
			if("0".equals(result)){
				String memberPlanResult = soapObject.getProperty("memberPlan").toString();
				CryptoUtil cu = CryptoUtil.getInstance();
				String data = cu.decrypt(memberPlanResult);
				setData(data);

			}			
		}
		catch(SSLHandshakeException e)
		{
			result = "-2";
		}
		catch(Exception e)
		{
		 	e.printStackTrace();
			result = "-1";
		}
		return result;
	}
	
	/**
	 * Every Table0 row writes into the same mp, so the last row wins. Errors other than a parse
	 * failure are passed back, so the result becomes "-1", though mp and the database may be only
	 * partly updated.
	 */
	private void setData(String data)
	{
		try
		{
			// Empty decrypted text leaves mp blank and the database untouched, while the result
			// stays "0".
			if(!data.equals("")){
				Document doc = DocumentHelper.parseText(data);
				Element root=doc.getRootElement();
				@SuppressWarnings("unchecked")
				List<Element> listT = root.elements("Table0");
				for(Element t:listT)
				{
					String age = t.element("Age").getText();
					if(age.length()>0)
						dbHelper.updateBirthdayInUserTable(userinfo.getUserId(), CommonFunction.ageToBirthday(age));
					mp.setAge(Integer.parseInt(age));

					// Gender and height reach the user table only when non-empty, but mp receives
					// the text either way.
					String gender = t.element("Gender").getText();
					if(gender.length() > 0)
						dbHelper.updateGenderInUserTable(userinfo.getUserId(), gender);
					mp.setGender(gender);

					String height = t.element("Height").getText();
					if(height.length() > 0)
						dbHelper.updateUserHeight(userinfo.getUserId(), height);
					mp.setHeight(height);

					String memberplanId =t.element("MemberPlanId").getText();
					mp.setMemberPlanId(Integer.parseInt(memberplanId));
					String startDate =t.element("StartDate").getText();
					mp.setStartDate(startDate);	    	
					String endDate =t.element("EndDate").getText();
					mp.setEndDate(endDate);	    	
					String sportCount =t.element("SportCount").getText();	    
					mp.setSportCount(Integer.parseInt(sportCount));	    	
					String sportOneMin =t.element("SportOneMin").getText();
					mp.setSportOneMin(Integer.parseInt(sportOneMin));	    	

					String activity =t.element("Activity").getText();
					mp.setActivity(Integer.parseInt(activity));	    	
					String reducingCalorie =t.element("ReducingCalorie").getText();
					mp.setReducingCalorie(Integer.parseInt(reducingCalorie));	    
					String breakfristST =t.element("BreakfristST").getText();
					mp.setBreakfastST(breakfristST);
					String breakfristET =t.element("BreakfristET").getText();
					mp.setBreakfastET(breakfristET);	    
					String lunchST =t.element("LunchST").getText();
					mp.setLunchST(lunchST);	    	
					String lunchET =t.element("LunchET").getText();
					mp.setLunchET(lunchET);	    
					String dinnerST =t.element("DinnerST").getText();
					mp.setDinnerST(dinnerST);	    	
					String dinnerET =t.element("DinnerET").getText();
					mp.setDinnerET(dinnerET);	    
					String ftWeight =t.element("FtWeight").getText();
					mp.setFtWeight(Float.parseFloat(ftWeight));	    	
					String tgWeight =t.element("TgWeight").getText();
					mp.setTgWeight(Float.parseFloat(tgWeight));	    
					// Body-fat values are scaled by 100, so a reply of 0.25 becomes 25.0.
					// "anyType{}" is first mapped to "0" and becomes 0.0.
					String ftBodyFat = String.valueOf((Float.parseFloat(GetString(t.element("FtBodyFat").getText()))*100));
					mp.setFtBodyFat(Float.parseFloat(ftBodyFat));	    	
					String tgBodyFat = String.valueOf((Float.parseFloat(GetString(t.element("TgBodyFat").getText()))*100));
					mp.setTgBodyFat(Float.parseFloat(tgBodyFat));	    
					String ftWaistline =t.element("FtWaistline").getText();
					mp.setFtWaistline(Float.parseFloat(ftWaistline));	    
					String tgWaistline =t.element("TgWaistline").getText();
					mp.setTgWaistline(Float.parseFloat(tgWaistline));	    
					String ftButtocks =t.element("FtButtocks").getText();
					mp.setFtButtocks(Float.parseFloat(ftButtocks));	    	
					String tgButtocks =t.element("TgButtocks").getText();
					mp.setTgButtocks(Float.parseFloat(tgButtocks));	    	
					String forbiddenST =t.element("ForbiddenST").getText();
					mp.setForbiddenST1(forbiddenST);	    	
					String forbiddenET =t.element("ForbiddenET").getText();
					mp.setForbiddenET2(forbiddenET);	    	
					// Current weight is stored in mp and in the user table. It is then saved with
					// current body fat (also ×100), waistline and buttocks as a basic weight
					// record flagged "N".
					String curWeight = GetString(t.element("CurWeight").getText());
					mp.setCurWeight(Float.parseFloat(curWeight));	    	
					dbHelper.updateUserWeight(userinfo.getUserId(), curWeight);
					String curBodyFat = String.valueOf((Float.parseFloat(GetString(t.element("CurBodyFat").getText()))*100));
					String curWaistline = GetString(t.element("CurWaistline").getText());
					
					String curButtocks = GetString(t.element("CurButtocks").getText());
					dbHelper.addBasicWeightRecord(userinfo.getUserId(), curWeight, curBodyFat, curWaistline, curButtocks, "N");
					String serialNo =GetString(t.element("SerialNo").getText());
					dbHelper.updateSerialNo(userinfo.getUserId(), serialNo);
					String userid =t.element("UserId").getText();
					// The update is keyed by the local user id and stores the server's UserId for
					// that user.
					dbHelper.updateServerUserID(userinfo.getUserId(), Integer.parseInt(userid));
				}// for end
			}
		} 
		catch (DocumentException e)
		{
			// A parse error is shown as a Toast and not rethrown, so getMemberPlan keeps "0" and
			// broadcasts the blank plan.
			mHandler.post(new DisplayToast(e.toString()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	
	// the service returns "anyType{}" for empty values
	private String GetString(String str)
	{
		// Only an exact match becomes "0", so the callers' Float.parseFloat gets a number. Any
		// other text, including "", passes through unchanged.
		if(str.equals("anyType{}"))
			return "0";
		else
			return str;
	}
	
	/**
	 * Runs on mHandler's thread. It adds the service name to the message so the Toast shows where
	 * the error came from.
	 */
	private class DisplayToast implements Runnable {
		private final String mText;

		DisplayToast(String text) {
			mText = text + " GetMemberPlanService";
		}

		@Override
		public void run() {
		 	Toast.makeText(GetMemberPlanService.this, mText, Toast.LENGTH_SHORT).show();
		}
	}
}
