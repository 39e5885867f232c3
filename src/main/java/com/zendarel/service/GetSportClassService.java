/*
 * Downloads the sport type list as XML, stores each type through dbHelper, then broadcasts
 * "WowGoHealth_GET_SPORTCLASS_SERVICE" with no extras. getSportClassInfo returns the XML, or ""
 * for a nonzero code or a failure. setSportClassInfo parses the direct "SportTypes" children and
 * inserts a SportClass for each, tagged with its position. Parsing errors are shown as a toast
 * posted through mHandler, which onCreate creates.
 */
package com.zendarel.service;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.zendarel.utility.MainService;

import java.io.StringReader;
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

import tw.com.meldarix.wghserieslibrary.entity.SportClass;

public class GetSportClassService extends MainService
{
    /**
     * Created in onCreate with no looper argument, so it binds to the looper of the thread running
     * onCreate, and posted toasts run there.
     */
    public Handler mHandler;

    public GetSportClassService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mHandler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String sportClassInfo = getSportClassInfo();
        // The broadcast below is sent whether or not anything was stored, so receivers cannot tell
        // success from failure.
        setSportClassInfo(sportClassInfo);
        Intent i = new Intent();
        i.setAction("WowGoHealth_GET_SPORTCLASS_SERVICE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(i);
    }

    public String getSportClassInfo()
    {
        String sportClassInfo = "";
        try
        {
            String METHOD_NAME = "GetSportTypes";
            String NAMESPACE = "http://tempuri.org/";
            // creating request of soap
            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            PropertyInfo userProp = new PropertyInfo();
            userProp.setName("id");
            userProp.setValue(userinfo.getEncryptUserName());
            request.addProperty(userProp);

            PropertyInfo pwProp = new PropertyInfo();
            pwProp.setName("password");
            pwProp.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(pwProp);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.bodyOut = request;
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            MarshalDate md = new MarshalDate();
            md.register(envelope);

            HttpTransportGolden httpTransport = new HttpTransportGolden("https://cloud1.health-service.example/WebService/Sport.asmx");
            httpTransport.call(getApplicationContext(), NAMESPACE + "GetSportTypes", envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
            // A non-numeric code throws here, and the method then returns "".
            int GetSportTypes_Result = Integer.parseInt(result.getProperty(METHOD_NAME + "Result").toString());

            if (GetSportTypes_Result == 0)
            {
                sportClassInfo = result.getProperty("typeXml").toString();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sportClassInfo;
    }

    public void setSportClassInfo(String sportClassInfo)
    {
        try
        {
            // An empty string skips parsing, and no existing rows are deleted before the inserts
            // below.
            if (!sportClassInfo.equals(""))
            {
                SAXReader reader = new SAXReader();
                // external entities are never resolved
                reader.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        // Each external reference is read as empty input, so parsing goes on
                        // without it.
                        return new InputSource(new StringReader(""));
                    }
                });
                Document document = reader.read(new StringReader(sportClassInfo));
                Element root = document.getRootElement();
                // Only direct children of the root named SportTypes are read.
                List<Element> xml_sport_type_set = root.elements("SportTypes");
                int index = 0;
                for (Element sport_type : xml_sport_type_set)
                {
                    // A missing Code or Name element makes element() return null and getText
                    // throw. The outer catch ends the loop, types already inserted stay, and a
                    // toast shows the error.
                    String SportTypeCode = sport_type.element("Code").getText();
                    String SportTypesName = sport_type.element("Name").getText();

                    // The index follows the element order from zero, e.g. the third SportTypes
                    // element is stored with index 2.
                    SportClass sc = new SportClass(SportTypeCode, SportTypesName, index);
                    dbHelper.insertSportClass(sc);
                    index++;
                }
            }
        }
        catch (Exception e)
        {
            // The toast text is the exception's toString.
            mHandler.post(new DisplayToast(e.toString()));
        }
    }

    /**
     * Runnable that shows a short toast with the service as its context; it is posted through
     * mHandler.
     */
    private class DisplayToast implements Runnable
    {
        String mText;

        public DisplayToast(String text)
        {
            mText = text;
        }

        public void run()
        {
            Toast.makeText(GetSportClassService.this, mText, Toast.LENGTH_SHORT).show();
        }
    }
}
