/*
 * Fetches the replies to one message from a SOAP web service and broadcasts them within this app's
 * package. onHandleIntent reads the message id and LastUpdated from the intent. getListData sends
 * them with the user's encrypted credentials and parses the returned XML list into
 * UrgeMessageReplyInfo objects placed on the outgoing intent. The broadcast goes out in every
 * case; without a message id it carries no result extra.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;
import org.xml.sax.InputSource;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.UrgeMessageReplyInfo;

/*
 * URGE - 回覆列表
 */
public class GetUrgeMsgReplyService extends MainService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent mIntent = new Intent();
		mIntent.setAction("WowGoHealth_GET_URGE_MESSAGE_REPLY_SERVICE");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.setPackage(getPackageName());
		String msid = intent.getStringExtra("msid");
		// When msid is missing, no request is made and the broadcast has no extras.
		if (msid != null) {
			String last_updated = intent.getStringExtra("LastUpdated");
			String result = getListData(mIntent, msid, last_updated);
			mIntent.putExtra("result", result);
		}

		sendBroadcast(mIntent);
	}

	/**
	 * Returns the server's code, or "" if the call or parsing threw. On code "0" it also puts
	 * LastUpdate and, when replies exist, the "info" list onto mIntent.
	 */
	public String getListData(Intent mIntent, String msid, String last_updated) {
		String result = "";
		ArrayList<UrgeMessageReplyInfo> arrayList = new ArrayList<UrgeMessageReplyInfo>();
		try {

			/**-------------User info---------------*/
			SoapObject rpc = new SoapObject("http://tempuri.org/", "GetMessageReplayV2");
            PropertyInfo pi = new PropertyInfo();
            pi.setName("id");
            pi.setValue(userinfo.getEncryptUserName());
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("password");
            pi.setValue(userinfo.getEncryptUserPwd());
            rpc.addProperty(pi);
            /**---------------------------*/

            pi = new PropertyInfo();
            pi.setName("messId");
            pi.setValue(msid);
            rpc.addProperty(pi);

            pi = new PropertyInfo();
            pi.setName("LastUpdated");
            pi.setValue(last_updated);
            rpc.addProperty(pi);


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			MarshalDate md = new MarshalDate();
			md.register(envelope);

			HttpTransportGolden mTransportGolden = new HttpTransportGolden("https://cloud1.health-service.example/WebService/Cheering.asmx");
			mTransportGolden.call(getApplicationContext(), "http://tempuri.org/GetMessageReplayV2", envelope);

			SoapObject result1 = (SoapObject) envelope.bodyIn;
			result = result1
					.getProperty("GetMessageReplayV2" + "Result").toString();

			if (result.equals("0")) {
				String lastUpdate = result1.getProperty("LastUpdate").toString();
				mIntent.putExtra("LastUpdate", lastUpdate);
				String replayList = result1.getProperty("replayList").toString();
				// For an empty list the service returns the literal "anyType{}". In that case "0"
				// is returned with LastUpdate set but no "info" extra.
				if (replayList.equals("anyType{}"))
					return result;
				// external entities are resolved to nothing
				SAXReader reader = new SAXReader();
				// Any external entity that the reply list references reads as empty input instead
				// of being fetched.
				reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				Document document = reader.read(new StringReader(replayList));
				Element root = document.getRootElement();
				// Reads only the direct MessageReplay children of the root, in document order.
				for (Iterator<?> i = root.elementIterator("MessageReplay"); i.hasNext();) {
					Element ele = (Element) i.next();
					UrgeMessageReplyInfo replyInfo = new UrgeMessageReplyInfo();
					// If a reply lacks SenderName, Message or CreateDate, element returns null and
					// getText throws, so the whole call yields "".
					String senderName = ele.element("SenderName").getText();
					replyInfo.setSenderName(CryptoUtil.getInstance().decrypt(senderName));
					replyInfo.setMessage(ele.element("Message").getText());
					replyInfo.setCreateDate(ele.element("CreateDate").getText());
					arrayList.add(replyInfo);
				}
				// Added only after every reply has been parsed, so a partial list is never sent.
				mIntent.putParcelableArrayListExtra("info", arrayList);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Overwrites even a code the server already gave, so receivers see "" for any failure
			// in this method.
			result = "";
		}
		return result;
	}
}
