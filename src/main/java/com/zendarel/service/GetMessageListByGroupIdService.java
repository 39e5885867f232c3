/*
 * Downloads a page of cheering messages for one group from a SOAP web service and broadcasts them
 * inside this app. onHandleIntent takes the group id and last-updated value from the incoming
 * Intent and passes the outgoing Intent to getInfo. getInfo adds the server's new LastUpdate and
 * the parsed message list to it, then returns the result code, which onHandleIntent adds before
 * broadcasting. The messageList XML is parsed with dom4j into UrgeRecentlyMsgInfo objects.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;

public class GetMessageListByGroupIdService extends MainService {

	public GetMessageListByGroupIdService() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent	Result	= new Intent();
		String groupID 		= intent.getStringExtra("GroupIdF");
		String last_updated	= intent.getStringExtra("LastUpdated");
		Result.setAction("WowGoHealth_GET_URGEMESSAGE_SERVICE");
		// Limits the broadcast to receivers in this app's own package.
		Result.setPackage(getPackageName());
		Result.addCategory(Intent.CATEGORY_DEFAULT);
		String result = getInfo(Result, groupID,last_updated);		
		Result.putExtra("result", result);
		sendBroadcast(Result);
	}
	
	public String getInfo(Intent Result, String groupIdF,String last_updated){		
		String methodName		= "GetMessageListByGroupIdV2";				
		// Stays "" if the call fails before a result code is read, so receivers can tell a
		// transport failure from a server code.
		String result			= "";
		ArrayList<UrgeRecentlyMsgInfo> infolist = new ArrayList<UrgeRecentlyMsgInfo>();
		try {
			UrgeRecentlyMsgInfo msg = null;
			HttpTransportGolden httpTransportSE;
			
			String soap_url = "https://cloud1.healthservice.example/WebService/Cheering.asmx";
			String soap_action = "http://tempuri.org/" + methodName;
			
			SoapObject request = new SoapObject("http://tempuri.org/",methodName);
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = request;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			new MarshalDate().register(envelope);
			
			// 以取得userinfo物件的共用參數設定使用者帳號及密碼param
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
			
			//params
			// groupIdF;//群體ID
			// topN;//取幾筆
			// pageIndex;//第幾頁
			PropertyInfo pi = new PropertyInfo();
			pi.setName("groupIdF");
			pi.setType(PropertyInfo.STRING_CLASS);
			pi.setValue(groupIdF);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("messId");
			pi.setType(PropertyInfo.INTEGER_CLASS);
			// messId is always sent as -1, and the request always asks for the first page of up to
			// 60 messages.
			pi.setValue(-1);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("topN");
			pi.setType(PropertyInfo.INTEGER_CLASS);
			pi.setValue(60);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("pageIndex");
			pi.setType(PropertyInfo.INTEGER_CLASS);
			pi.setValue(1);
			request.addProperty(pi);
			
			pi = new PropertyInfo();
			pi.setName("LastUpdated");
			// Passed on as received, so it is null when the incoming Intent had no LastUpdated
			// extra.
			pi.setValue(last_updated); //last_updated
			request.addProperty(pi);
			
			httpTransportSE = new HttpTransportGolden(soap_url);
			httpTransportSE.call(getApplicationContext(), soap_action, envelope);
			SoapObject rsRequest   = (SoapObject) envelope.bodyIn;	
			result = rsRequest.getProperty(methodName+"Result").toString();
			// Only a "0" result adds the LastUpdate and info extras; other codes are broadcast
			// without message data.
			if(result.equals("0")){
			
				String LastUpdated = rsRequest.getProperty("LastUpdate").toString();
				Result.putExtra("LastUpdate", LastUpdated);
				
				String strMessageList = rsRequest.getProperty("messageList").toString();
				
				// When messageList reads "anyType{}", parsing is skipped but an empty info list is
				// still sent.
				if(!strMessageList.equals("anyType{}")){	
					// 不解析外部實體
					SAXReader reader = new SAXReader();
					reader.setEntityResolver(new EntityResolver() {
						@Override
						public InputSource resolveEntity(String publicId, String systemId) {
							// Every external entity resolves to empty input, so nothing referenced
							// by the XML is loaded.
							return new InputSource(new StringReader(""));
						}
					});
					Document document = reader.read(new StringReader(strMessageList));  
			        
			        //獲取根節點
			        Element rootElm = document.getRootElement();
			        // Only direct children of the root named Message are read; each of them holds
			        // its own Message child with the text.
			        List<Element> elements = rootElm.elements("Message");
	    
			        for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
			        	// A missing required child or a non-numeric field throws and abandons the
			        	// whole list: info is never added, although result "0" and LastUpdate are
			        	// already in the Intent.
			        	Element e = (Element) it.next();			        	
			        	msg = new UrgeRecentlyMsgInfo();
						msg.setMessId(Integer.parseInt(e.element("MessId").getText()));
						msg.setSenderName((CryptoUtil.getInstance().decrypt(e.element("SenderName").getText())));
						// haveDays is the only optional field and defaults to 0.
						if(e.element("haveDays") != null){
							msg.setHaveDays(Integer.parseInt(e.element("haveDays").getText()));
						}else
							msg.setHaveDays(0);
						msg.setMessage(e.element("Message").getText());
						msg.setCreateDate(e.element("CreateDate").getText());
						msg.setFlag((Integer.parseInt((e.element("Flag")).getText())));
						int have_mark1 =Integer.parseInt(e.element("HaveMark1").getText());
						// Only the value 1 counts as marked; 0 or any other number gives false.
						if(have_mark1 == 1)
							msg.setHaveMark1(true);
						else
							msg.setHaveMark1(false);
						int have_mark2 =Integer.parseInt(e.element("HaveMark2").getText());
						if(have_mark2 == 1)
							msg.setHaveMark2(true);
						else
							msg.setHaveMark2(false);
						int have_mark3 =Integer.parseInt(e.element("HaveMark3").getText());
						if(have_mark3 == 1)
							msg.setHaveMark3(true);
						else
							msg.setHaveMark3(false);
						msg.setMark1Count(Integer.parseInt(e.element("Mark1Count").getText()));
						msg.setMark2Count(Integer.parseInt(e.element("Mark2Count").getText()));
						msg.setMark3Count(Integer.parseInt(e.element("Mark3Count").getText()));
						// The server's ReplayCount element feeds the relay count.
						msg.setRelayCount(Integer.parseInt((e.element("ReplayCount")).getText()));
						infolist.add(msg);
			        }
				}
				Result.putParcelableArrayListExtra("info", infolist);				
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return result;
	}

}
