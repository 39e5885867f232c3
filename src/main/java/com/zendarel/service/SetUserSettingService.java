/*
 * Sends five integer setting values, for blood pressure, glucose, weight, height and temperature,
 * to the measurement SOAP service and broadcasts the service's reply. onHandleIntent reads the
 * five int extras and passes them to getResult. getResult sends them together with the encrypted
 * credentials and a fixed 0 for every other setting field. It returns the "SetUserSettingV4Result"
 * text, or "404" on any failure. The result is broadcast under the action held in ServiceName.
 */
package com.zendarel.service;

import android.content.Intent;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

public class SetUserSettingService extends MainService {

    /**
     * The broadcast action for the result. It is public so that receivers can register for the
     * same string.
     */
    public static final String ServiceName = "WowGoHealth_SET_USER_SETTING_SERVICE";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra defaults to 0, and that 0 is sent to the service like any value the
        // caller chose.
        int bp_type = intent.getIntExtra("bp_type", 0);
        int glu_type = intent.getIntExtra("glu_type", 0);
        int weight_type = intent.getIntExtra("weight_type", 0);
        int height_type = intent.getIntExtra("height_type", 0);
        int temperature_type = intent.getIntExtra("temperature_type", 0);

        Intent itt = new Intent();
        itt.addCategory(Intent.CATEGORY_DEFAULT);
        itt.setAction(ServiceName);
        String result = getResult(bp_type, glu_type, weight_type, height_type, temperature_type);
        itt.putExtra("result", result);
        sendBroadcast(itt);
    }

    protected String getResult(int bp_type, int glu_type, int weight_type, int height_type, int temperature_type) {
        // The failure value. It is kept unless the whole call and the property read succeed.
        String result = "404";
        //call webservice
        try {

            SoapObject request;
            request = new SoapObject("http://tempuri.org/", "SetUserSettingV4");

            // The credentials come already encrypted from userinfo, which is inherited from
            // MainService, as in the other services.
            PropertyInfo id = new PropertyInfo();
            id.setName("id");
            id.setValue(userinfo.getEncryptUserName());
            request.addProperty(id);

            PropertyInfo password = new PropertyInfo();
            password.setName("password");
            password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(password);

            PropertyInfo SetBloodPressure = new PropertyInfo();
            SetBloodPressure.setName("SetBloodPressure");
            SetBloodPressure.setValue(bp_type);
            request.addProperty(SetBloodPressure);

            PropertyInfo SetGlucose = new PropertyInfo();
            SetGlucose.setName("SetGlucose");
            SetGlucose.setValue(glu_type);
            request.addProperty(SetGlucose);

            PropertyInfo SetWeight = new PropertyInfo();
            SetWeight.setName("SetWeight");
            SetWeight.setValue(weight_type);
            request.addProperty(SetWeight);

            PropertyInfo SetHeight = new PropertyInfo();
            SetHeight.setName("SetHeight");
            SetHeight.setValue(height_type);
            request.addProperty(SetHeight);

            PropertyInfo SetTemperature = new PropertyInfo();
            SetTemperature.setName("SetTemperature");
            SetTemperature.setValue(temperature_type);
            request.addProperty(SetTemperature);

            // The nine fields from SetPower to SetBG are always sent as 0. Only the five
            // parameters carry caller values.
            PropertyInfo SetPower = new PropertyInfo();
            SetPower.setName("SetPower");
            SetPower.setValue(0);
            request.addProperty(SetPower);

            PropertyInfo SetRemind = new PropertyInfo();
            SetRemind.setName("SetRemind");
            SetRemind.setValue(0);
            request.addProperty(SetRemind);

            PropertyInfo SetTarget = new PropertyInfo();
            SetTarget.setName("SetTarget");
            SetTarget.setValue(0);
            request.addProperty(SetTarget);

            PropertyInfo SetPublish = new PropertyInfo();
            SetPublish.setName("SetPublish");
            SetPublish.setValue(0);
            request.addProperty(SetPublish);

            PropertyInfo setPw = new PropertyInfo();
            setPw.setName("SetPW");
            setPw.setValue(0);
            request.addProperty(setPw);

            PropertyInfo setBs = new PropertyInfo();
            setBs.setName("SetBS");
            setBs.setValue(0);
            request.addProperty(setBs);

            PropertyInfo setBp = new PropertyInfo();
            setBp.setName("SetBP");
            setBp.setValue(0);
            request.addProperty(setBp);

            PropertyInfo setBt = new PropertyInfo();
            setBt.setName("SetBT");
            setBt.setValue(0);
            request.addProperty(setBt);

            PropertyInfo setBg = new PropertyInfo();
            setBg.setName("SetBG");
            setBg.setValue(0);
            request.addProperty(setBg);

            // The same SOAP 1.1 envelope with .NET encoding and date marshalling that the other
            // services build.
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(110);
            soapEnvelope.bodyOut = request;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(soapEnvelope);

            HttpTransportGolden androidHttpTransport = new HttpTransportGolden("https://cloud.example/WebService/Measurement.asmx");
            androidHttpTransport.call(this.getApplicationContext(), "http://tempuri.org/SetUserSettingV4",
                    soapEnvelope);

            SoapObject soapObj = (SoapObject) soapEnvelope.bodyIn;
            // Builds the name "SetUserSettingV4Result" and returns that property's text unchanged.
            result = soapObj
                    .getProperty(
                            new StringBuilder().append("SetUserSettingV4").append("Result").toString())
                    .toString();

        } catch (Exception e) {
            e.printStackTrace();
            // Receivers get "404" for any exception, the same value they get when nothing was
            // assigned.
            result = "404";
        }
        return result;

    }

}
