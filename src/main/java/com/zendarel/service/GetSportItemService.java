/*
 * Downloads the sport item list, replaces the stored items, and broadcasts the server's result
 * code under "WowGoHealth_GET_SPORT_ITEM_SERVICE". getSportItemInfo returns that code, or "" if
 * the call fails before it is read. On code "0" it passes the "itemXML" payload to
 * setSportItemInfo. That method parses the direct "SportItems" children, clears the table and
 * inserts one SportItem per element.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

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

import tw.com.meldarix.wghserieslibrary.entity.SportItem;

public class GetSportItemService extends MainService
{
    private static final String TAG = "GetSportItemService";

    public GetSportItemService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Intent i = new Intent();
        i.setAction("WowGoHealth_GET_SPORT_ITEM_SERVICE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra holds the result code, not the XML.
        i.putExtra("result", getSportItemInfo());
        sendBroadcast(i);
    }

    public String getSportItemInfo()
    {
        String sportItemInfo = "";
        try
        {
            String METHOD_NAME = "GetSportItems";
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
            httpTransport.call(getApplicationContext(), NAMESPACE + "GetSportItems", envelope);

            SoapObject result = (SoapObject) envelope.bodyIn;
            // Holds the result code string, which is what the method returns.
            sportItemInfo = result.getProperty(METHOD_NAME + "Result").toString();
            Log.d(TAG, "result=" + sportItemInfo);

            // 成功取得運動項目
            if (sportItemInfo.equals("0"))
            {
                // setSportItemInfo catches its own errors, so the returned code stays "0" even if
                // nothing was stored.
                setSportItemInfo(result.getProperty("itemXML").toString());

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return sportItemInfo;
    }

    public void setSportItemInfo(String sportItemInfo)
    {
        try
        {
            if (!sportItemInfo.equals(""))
            {
                SAXReader reader = new SAXReader();
                // external entities are never resolved
                reader.setEntityResolver(new EntityResolver()
                {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                });
                // The XML is parsed before the delete below, so malformed XML throws first and
                // leaves the stored items in place.
                Document document = reader.read(new StringReader(sportItemInfo));
                Element root = document.getRootElement();
                List<Element> xml_sport_item_set = root.elements("SportItems");
                int index = 0;

                // clean up all db info before inserting all new info
                dbHelper.deleteSportItem();

                // An exception in one element skips only that element; the others are still
                // inserted.
                for (Element sport_item : xml_sport_item_set)
                {
                    try
                    {
                        String SportItemsCode = sport_item.element("Code").getText();
                        String SportItemsName = sport_item.element("Name").getText();
                        // A non-numeric SportGroupID or Factor throws, and only this item is
                        // skipped.
                        int SportItemsSportGroupID = Integer.parseInt(sport_item.element("SportGroupID").getText());
                        float SportItemsFactor = Float.parseFloat(sport_item.element("Factor").getText());
                        String SportItemsImgUrl = sport_item.element("ImgUrl").getText();
                        // Keeps the text from three characters before the last slash to the end,
                        // e.g. "a/b/img/run.png" gives "img/run.png". With no slash, or one in the
                        // first three characters, the start index is negative, substring throws,
                        // and the item is skipped.
                        SportItemsImgUrl = SportItemsImgUrl.substring(SportItemsImgUrl.lastIndexOf("/") - 3,SportItemsImgUrl.length());

                        // The index counts every element, skipped ones included, so stored indexes
                        // can have gaps: if the second element fails, the stored items get 0 and
                        // 2.
                        SportItem si = new SportItem(SportItemsCode, SportItemsName, SportItemsSportGroupID, SportItemsFactor, SportItemsImgUrl, index);
                        dbHelper.insertSportItem(si);
                    }
                    catch (Exception e)
                    {
                        Log.w(TAG, "skipping sport item " + index, e);
                    }
                    // The increment sits outside the try so that a skipped element still uses up
                    // its index.
                    index = index + 1;
                }
            }
        }
        catch (Exception e)
        {
            // Only errors outside the per-item try, such as an XML parse failure, end up here.
            e.printStackTrace();
        }
    }
}
