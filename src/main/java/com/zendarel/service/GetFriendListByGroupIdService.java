/*
 * Fetches a group's friend list from the cheering web service, saves each friend through the
 * inherited dbHelper, and broadcasts the list. onHandleIntent reads GroupIdF and LastUpdated from
 * the incoming intent, builds the outgoing broadcast intent and passes it to getPartnerInfo.
 * getPartnerInfo adds the LastUpdate and info extras to that intent; the result extra is added
 * afterwards and the intent is sent last. The friendList XML is parsed with dom4j, giving one
 * UrgePartnerInfo per Friends element.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.UrgePartnerInfo;

public class GetFriendListByGroupIdService extends MainService{
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String GroupIdF= intent.getStringExtra("GroupIdF");
		String LastUpdated=intent.getStringExtra("LastUpdated");
		Intent intent2=new Intent();
		intent2.setAction("WowGoHealth_GET_URGEFRIEDN_SERVICE");
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// The outgoing intent is passed in so getPartnerInfo can attach its extras before the
		// broadcast below.
		String result=getPartnerInfo(intent2 , GroupIdF, LastUpdated);
		intent2.putExtra("result", result);
		sendBroadcast(intent2);	
	}
	
	/**
	 * Returns the server's result code, or "" if the call fails before the code is read. If
	 * parsing fails after the code is read, that code is still returned and LastUpdate is already
	 * attached, but the info list is not.
	 */
	public String getPartnerInfo(Intent intent,String groupIdF, String lastUpdate)
	{
		String result="";
		UrgePartnerInfo info;
		ArrayList<UrgePartnerInfo> infolist=new ArrayList<UrgePartnerInfo>();
		try 
		{	
			SoapObject request = new SoapObject("http://tempuri.org/","GetFriendListByGroupIdV3");
			PropertyInfo id = new PropertyInfo();
			id.setName("id");
			// id, password and groupIdF are typed as strings; LastUpdated below is sent without a
			// type.
			id.setType(PropertyInfo.STRING_CLASS);
			id.setValue(userinfo.getEncryptUserName());
			request.addProperty(id);
			
			PropertyInfo password = new PropertyInfo();
			password.setName("password");
			password.setType(PropertyInfo.STRING_CLASS);
			password.setValue(userinfo.getEncryptUserPwd());
			request.addProperty(password);
			
			PropertyInfo reqUsername = new PropertyInfo();
			reqUsername.setName("groupIdF");
			reqUsername.setType(PropertyInfo.STRING_CLASS);
			reqUsername.setValue(groupIdF);
			request.addProperty(reqUsername);
			
			PropertyInfo LastUpdated=new PropertyInfo();
			LastUpdated.setName("LastUpdated");
			LastUpdated.setValue(lastUpdate);
			Log.d("devtag0627", "LastUpdated="+lastUpdate);
			request.addProperty(LastUpdated);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.example/WebService/Cheering.asmx");
			ht.call(this.getApplicationContext() , "http://tempuri.org/GetFriendListByGroupIdV3", envelope);
			SoapObject response = (SoapObject)envelope.bodyIn;

			result = response.getProperty("GetFriendListByGroupIdV3"+"Result").toString();
			if(result.equals("0"))
			{
				String temp =response.getProperty("LastUpdate").toString();
				intent.putExtra("LastUpdate", temp);
				
				String strResult = response.getProperty("friendList").toString();
				
				// anyType{} is how ksoap2 prints an empty element, so an empty friend list skips
				// parsing but still attaches an empty info list.
				if (!strResult.equals("anyType{}"))
				{
					org.dom4j.Document document = DocumentHelper.parseText(strResult);
					org.dom4j.Element root=document.getRootElement();
					
					for(Iterator i=root.elementIterator("Friends");i.hasNext();)
					{
						org.dom4j.Element element=(org.dom4j.Element)i.next();
						info=new UrgePartnerInfo(); 
						// Username is decrypted before storage. A missing child element here or
						// below makes element() return null and getText throw, which ends the loop
						// in the outer catch.
						info.setUserName(CryptoUtil.getInstance().decrypt(element.element("Username").getText()));
						// Numeric fields use parseInt or parseFloat directly, so non-numeric text
						// throws and stops the loop.
						info.setHaveDays(Integer.parseInt(element.element("haveDays").getText()));
						info.setFirstWeight(Float.parseFloat(element.element("FirstWeight").getText()));
						info.setTargetWeight(Float.parseFloat(element.element("TargetWeight").getText()));
						info.setLastWeight(Float.parseFloat(element.element("LastWeight").getText()));
						info.setReduction(Float.parseFloat(element.element("Reduction").getText()));
						info.setReachedRate(Float.parseFloat(element.element("ReachedRate").getText()));
						info.setJoinState(element.element("JoinState").getText());
						
						// A rate of "-1" or empty text is stored as 0, and text that fails to
						// parse also falls back to 0 instead of ending the loop.
						if(element.element("BPReachedRate").getText().equals("-1")  || element.element("BPReachedRate").getText().equals(""))
							info.setBpReachedRate(0);
						else
						{
							try
							{
								info.setBpReachedRate(Float.parseFloat(element.element("BPReachedRate").getText()));
							}
							catch(NumberFormatException  e)
							{
								info.setBpReachedRate(0);
							}
						}
					
						if(element.element("BGReachedRate").getText().equals("-1")  || element.element("BGReachedRate").getText().equals(""))
							info.setBgReachedRate(0);
						else
						{
							
							try
							{
								info.setBgReachedRate(Float.parseFloat(element.element("BGReachedRate").getText()));
							}
							catch(NumberFormatException e)
							{
								info.setBgReachedRate(0);
							}
						}
						
						// step fields may be missing; default to 0
						if(element.element("todaySteps") != null)
						{
							// A present step element with non-numeric text still throws; only an
							// absent element falls back to 0.
							info.setTodaySteps(Integer.parseInt(element.element("todaySteps").getText()));
						}
						else
						{
							info.setTodaySteps(0);
						}
						
						if(element.element("todayStepsReachedRate") != null)
						{
							info.setTodayStepsReachedRate(Float.parseFloat(element.element("todayStepsReachedRate").getText()));
						}
						else
						{
							info.setTodayStepsReachedRate(0);
						}
						
						if(element.element("weekSteps") != null)
						{
							info.setWeekSteps(Integer.parseInt(element.element("weekSteps").getText()));
						}
						else
						{
							info.setWeekSteps(0);
						}
						
						if(element.element("weekStepsReachedRate") != null)
						{
							info.setWeekStepsReachedRate(Float.parseFloat(element.element("weekStepsReachedRate").getText()));
						}
						else
						{
							info.setWeekStepsReachedRate(0);
						}
						infolist.add(info);
						// The database row is stamped with the lastUpdate sent in the request, not
						// the LastUpdate the server returned.
						dbHelper.updateUrgePartnerInfo(groupIdF, info, lastUpdate);
					}
				}
				
				// Attached only after every friend has parsed, so the receiver sees either the
				// full list or no info extra.
				intent.putParcelableArrayListExtra("info", infolist);
			}

		} 
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
