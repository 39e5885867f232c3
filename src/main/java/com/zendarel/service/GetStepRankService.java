/*
 * Fetches a group's step ranking for a date range from a SOAP web service, stores it locally and
 * broadcasts the server's result code. onHandleIntent copies the group id and dates from the
 * intent into fields. It then calls callService, which sends them with the encrypted credentials
 * that userinfo holds, parses the JSON ranking when the code is "0" and writes it through
 * dbHelper. The database writes read those fields rather than callService's parameters, so
 * onHandleIntent must set the fields before callService runs.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.entity.StepRank;

public class GetStepRankService extends MainService {

	/**
	 * Action of the outgoing broadcast; receivers filter on it to get the "result" extra.
	 */
	public static final String GetStepRank_Service = "WowGoHealth_GETSTEPRANK_SERVICE";

	/**
	 * Set for each intent in onHandleIntent and read by callService when it writes to the
	 * database.
	 */
	private String mGroupIdF;
	private String mStartDate;
	private String mEndDate;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		mGroupIdF = intent.getStringExtra("groupIdF");
		mStartDate = intent.getStringExtra("startDate");
		mEndDate = intent.getStringExtra("endDate");
		String lastUpdated = intent.getStringExtra("LastUpdated");

		Intent mIntent = new Intent();
		mIntent.setAction(GetStepRank_Service);
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		String result = callService(mGroupIdF, mStartDate, mEndDate,	lastUpdated);
		// Holds the server's code, or an empty string when the call or parsing threw.
		mIntent.putExtra("result", result);
		sendBroadcast(mIntent);
	}

    /**
     * Description: URGE 好友步數比較
     */
	public String callService(String groupIdF, String startDate, String endDate, String lastUpdated) {
		// Stays empty if anything below throws, because the catch only prints the stack trace.
		String result = "";
		try {

            SoapObject rpc = new SoapObject("http://tempuri.org/", "GetStepRank");
            PropertyInfo pi = new PropertyInfo();

			/**-------------User info---------------*/
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(pi);
            /**---------------------------*/


            pi = new PropertyInfo();
            pi.setName("groupIdF");
            pi.setValue(groupIdF);
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("startDate");
            pi.setValue(startDate);
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("endDate");
            pi.setValue(endDate);
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("LastUpdated");
            pi.setValue(lastUpdated);
            rpc.addProperty(pi);


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);

			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden mTransportGolden = new HttpTransportGolden(
					"https://cloud1.health-service.example/WebService/Cheering.asmx");

			mTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetStepRank", envelope);

			SoapObject result1 = (SoapObject) envelope.bodyIn;
			String resultCode = result1.getProperty("GetStepRank"
					+ "Result").toString();


			// Only code "0" brings LastUpdate and jsonRank; other codes go straight to stamping
			// the local update time.
			if (resultCode.equals("0")) {
				ArrayList<StepRank> arrayList = new ArrayList<StepRank>();
				String last_updated = result1.getProperty("LastUpdate").toString();
				String jsonRank = result1.getProperty("jsonRank").toString();

				JSONArray json = new JSONArray(jsonRank);

				for (int i = 0; i < json.length(); i++) {
					// Username arrives encrypted and is decrypted before storing. Steps arrives as
					// a string, so a non-numeric value throws and abandons the whole update.
					String userName = CryptoUtil.getInstance().decrypt(json.getJSONObject(i).getString("Username"));

					int steps = Integer.parseInt(json.getJSONObject(i).getString("Steps"));
					String joinState = json.getJSONObject(i).getString("JoinState");
					StepRank sr = new StepRank(userName, "", steps ,joinState);
					arrayList.add(sr);
				}
				/**
				 * update UrgeStepRank
				 */
				dbHelper.updateUrgeStepRanks(mGroupIdF, mStartDate, mEndDate, arrayList, last_updated);

			}
			// Codes other than "0" are returned as the server sent them.
			result = resultCode;

			// The local stamp is written after any server answer, not only after "0", so it moves
			// on even when no ranking was stored.
			Locale locale = Locale.getDefault();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", locale);
			String current_date = sdf.format(new Date());
			/**
			 * update last_updated
			 */
			dbHelper.updateUrgeLastUpdated(mGroupIdF, DatabaseHelper.UrgeDataItem.UrgeStepRank, mStartDate, mEndDate, current_date);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
