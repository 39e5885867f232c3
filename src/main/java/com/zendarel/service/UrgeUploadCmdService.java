/*
 * Sends an UploadCommand SOAP request for a message id and a type received as intent extras.
 * onHandleIntent does nothing unless both extras are present. uploadCommand then builds the
 * request from the inherited userinfo credentials, the message id and a mark code mapped from the
 * type, and posts it. The response is never read, and any exception is only printed, so the sender
 * of the intent gets no result or error signal.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class UrgeUploadCmdService extends MainService {
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String msid = intent.getStringExtra("msid");
		final String type = intent.getStringExtra("type");
		// If either extra is missing, the intent is dropped without any request or log.
		if(msid != null && type != null)
			uploadCommand(msid, type);
	}
	public void uploadCommand(final String msid, final String type)
	{
		try {
			String method = "UploadCommand";
			SoapObject rpc = new SoapObject("http://tempuri.org/", method);

			PropertyInfo _fgid = new PropertyInfo();
			_fgid.setName("id");
			_fgid.setValue(userinfo.getEncryptUserName());
			rpc.addProperty(_fgid);

			PropertyInfo _fgpw = new PropertyInfo();
			_fgpw.setName("password");
			_fgpw.setValue(userinfo.getEncryptUserPwd());
			rpc.addProperty(_fgpw);
			
			PropertyInfo _messId = new PropertyInfo();
			_messId.setName("messId");
			_messId.setValue(msid);
			rpc.addProperty(_messId);
			
			// G -> 40, B -> 42, anything else -> 41
			PropertyInfo _markType = new PropertyInfo();
			_markType.setName("markType");
			// type is known to be non-null here only because onHandleIntent checks it first. A
			// direct caller passing null would throw, and the catch below would swallow the error.
			if(type.equals("G"))
				_markType.setValue("40");
			else if(type.equals("B"))
				_markType.setValue("42");
			else
				_markType.setValue("41");
			rpc.addProperty(_markType);
			
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			// dotNet makes ksoap2 encode the parameters in the form that .NET asmx services
			// expect.
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			
			// Registers ksoap2's date marshaller on this envelope before it is sent.
			new MarshalDate().register(envelope); 
			
			HttpTransportGolden trans = new HttpTransportGolden("https://cloud1.service.example/WebService/Cheering.asmx");
			// The SOAPAction is the namespace plus the method name, matching the SoapObject built
			// above.
			trans.call(getApplicationContext(), "http://tempuri.org/" + method, envelope);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
