/*
 * Downloads friend profiles for a group from the cheering web service and writes each one through
 * the inherited dbHelper. onHandleIntent reads GroupIdF and LastUpdated from the intent and calls
 * getInfo. It sends no broadcast and drops the returned code, so the database update is the only
 * result. getInfo parses the friendProfileList XML with dom4j and handles each FriendsProfile
 * element in turn.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

public class GetFriendProfileListByGroupIdService extends MainService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String GroupIdF = intent.getStringExtra("GroupIdF");
		String LastUpdated = intent.getStringExtra("LastUpdated");

		getInfo(GroupIdF, LastUpdated);
	}

	/**
	 * Returns the server code, or "" if the call fails before it is read; exceptions are printed
	 * and not rethrown.
	 */
	public String getInfo(String groupIdF, String lastUpdate) {
		String result="";

		try {
			SoapObject request = new SoapObject("http://tempuri.org/",
					"GetFriendProfileListByGroupId");

			PropertyInfo id = new PropertyInfo();
			id.setName("id");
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
			request.addProperty(LastUpdated);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);

			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden ht = new HttpTransportGolden("https://cloud1.example/WebService/Cheering.asmx");
			ht.call(this.getApplicationContext() , "http://tempuri.org/GetFriendProfileListByGroupId", envelope);
			SoapObject response = (SoapObject) envelope.bodyIn;
			result = response.getProperty(
					"GetFriendProfileListByGroupId" + "Result")
					.toString();

			// Only code "0" leads to database writes; the server's LastUpdate is read first so
			// every profile in this reply is stamped with it.
			if (result.equals("0")) {
				String temp =response.getProperty("LastUpdate").toString();
				String strResult = response.getProperty("friendProfileList")
						.toString();
				// anyType{} is ksoap2's text for an empty element, so an empty list writes
				// nothing.
				if (!strResult.equals("anyType{}")) {
					org.dom4j.Document document = DocumentHelper
							.parseText(strResult);
					org.dom4j.Element root = document.getRootElement();

					for (Iterator i = root.elementIterator("FriendsProfile"); i
							.hasNext();) {
						String username, displayname, profileImgUrl, joinState;
						org.dom4j.Element element = (org.dom4j.Element) i
								.next();
						// Username, DisplayName and ProfileImgUrl are decrypted, while JoinState
						// is kept as sent. A missing child makes getText throw, and profiles
						// already written stay written.
						username = CryptoUtil.getInstance().decrypt(element.element("Username").getText());
						displayname = CryptoUtil.getInstance().decrypt(element.element("DisplayName").getText());
						profileImgUrl = CryptoUtil.getInstance().decrypt(element.element("ProfileImgUrl").getText());
						joinState = element.element("JoinState").getText();
						// Unlike the friend list service, this passes the response's LastUpdate
						// rather than the request's lastUpdate.
						dbHelper.updateUrgeFriendProfile(groupIdF, username,
								displayname, profileImgUrl, joinState, temp);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
