/*
 * Uploads the signed-in user's blood glucose readings that the local database lists as not yet
 * uploaded to a SOAP web service, then broadcasts the outcome. onHandleIntent raises the static
 * isUploading flag and runs uploadData. uploadData loads the pending records through the DAO built
 * in onCreate and passes each one to addRecord or updateRecord. onHandleIntent then broadcasts a
 * single result code and lowers the flag. Both senders post the user's credentials and the
 * reading's fields, and on a "0" reply they clear the record's update flag and save it back
 * through the DAO.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.zendarel.utility.MainService;

import org.ksoap2.serialization.MarshalDate;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportGolden;

import tw.com.meldarix.wghserieslibrary.database.BloodGlucoseDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;

public class UpdateBloodGlucoseRecordService extends MainService {

    private static final String TAG = "UpdateGluRecordService";

    /**
     * Used as the action of the result broadcast, so a receiver must register for this exact
     * string to get the outcome.
     */
    public static final String serviceName = "WowGoHealth_UPDATE_BLOOD_GLUCOSE_RECORD_SERVICE";

    /**
     * Static, so every instance shares it and other classes can read it without a reference; it is
     * set true before the upload starts and false after the result broadcast is sent.
     */
    public static boolean isUploading = false;

    /**
     * Assigned in onCreate; uploadData and both senders read it, so it must not be used before
     * onCreate has run.
     */
    private BloodGlucoseDao recordDao;

    @Override
    public void onCreate() {
        super.onCreate();
        recordDao = DatabaseProvider.getInstance().getBloodGlucoseDao();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Raised before any network work, so code that checks isUploading sees the upload as in
        // progress for its whole length, including the broadcast.
        isUploading = true;

        String result = uploadData();

        Intent updateIntent = new Intent();
        updateIntent.setAction(serviceName);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets one code for the whole batch, chosen by uploadData, not one code per
        // record.
        updateIntent.putExtra("result", result);

        sendBroadcast(updateIntent);

        isUploading = false;
    }

    /**
     * Sends each pending record in turn and returns the first code that is not "0", or "0" when
     * every record was accepted. A null array or an empty one returns "0".
     */
    private String uploadData() {
        String result;
        // Only the current user's records are fetched; userinfo comes from the base class.
        BloodGlucoseData records[] = recordDao.getNotUploadBloodGlucoseRecordByUserId(userinfo.getUserId());

        if ( records == null ) {
            result = "0";
            return result;
        }

        result = "0";

        for( BloodGlucoseData data : records ) {
            String recordResult;
            // A server id of 0 means the server has not yet issued an id for this record, so it is
            // added; any other value names an existing server row to update.
            if ( data.getServerId() == 0 ) {
                recordResult = addRecord(data);
            } else {
                recordResult = updateRecord(data);
            }
            // Every record is still sent after a failure, and this check only keeps the first code
            // that is not "0": for codes "0", "3", "5" the result is "3".
            if ( result.equals("0") ) {
                result = recordResult;
            }
        }

        return result;
    }

    /**
     * Sends one new reading to AddRecordV2 and returns the server's code. It returns an empty
     * string when building, sending or reading fails before a code is read, and uploadData treats
     * that as a failure code.
     */
    private String addRecord(BloodGlucoseData data) {

        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "AddRecordV2");

            PropertyInfo id = new PropertyInfo();
            id.setName("id");
            id.setValue(userinfo.getEncryptUserName());
            request.addProperty(id);

            PropertyInfo password = new PropertyInfo();
            password.setName("password");
            password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(password);

            // Slashes become dashes and every space becomes T, so a value shaped yyyy/MM/dd
            // HH:mm:ss goes out as yyyy-MM-ddTHH:mm:ss.
            String recordTime = data.getDate().replace("/", "-").replace(" ", "T");
            PropertyInfo recordTimePropertyInfo = new PropertyInfo();
            recordTimePropertyInfo.setName("recordTime");
            recordTimePropertyInfo.setValue(recordTime);
            request.addProperty(recordTimePropertyInfo);

            PropertyInfo autoMeasure = new PropertyInfo();
            autoMeasure.setName("autoMeasure");
            autoMeasure.setValue(data.getAutoMeasure());
            request.addProperty(autoMeasure);

            PropertyInfo consistency = new PropertyInfo();
            consistency.setName("consistency");
            // The glucose value passes through Integer.valueOf, so it is set as an Integer
            // property.
            consistency.setValue(Integer.valueOf(data.getGLU()));
            request.addProperty(consistency);

            PropertyInfo typeId = new PropertyInfo();
            typeId.setName("typeId");
            typeId.setValue(data.getMeasurePeriodIndex());
            request.addProperty(typeId);

            PropertyInfo memo = new PropertyInfo();
            memo.setName("memo");
            memo.setValue(data.getRemark());
            request.addProperty(memo);

            // MacAddress and DeviceType are sent only when adding; updateRecord does not send
            // them.
            PropertyInfo macAddress = new PropertyInfo();
            macAddress.setName("MacAddress");
            macAddress.setValue(data.getMacAddress());
            request.addProperty(macAddress);

            PropertyInfo deviceType = new PropertyInfo();
            deviceType.setName("DeviceType");
            deviceType.setValue(data.getDeviceType());
            request.addProperty(deviceType);

            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    110);
            soapEnvelope.bodyOut = request;
            // dotNet makes ksoap2 write the request in the form an ASP.NET .asmx service expects,
            // which is what the endpoint below is.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            // Registering MarshalDate lets the envelope serialize java.util.Date values.
            md.register(soapEnvelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(
                    "https://cloud1.records.example/WebService/BloodSugar.asmx");

            // The second argument is the SOAPAction header, which names the same operation as the
            // request body.
            transportSE.call(getApplicationContext(), "http://tempuri.org/AddRecordV2",
                    soapEnvelope);

            SoapObject response = (SoapObject) soapEnvelope.bodyIn;

            // A reply of "0" means the record was accepted; any other code is returned unchanged.
            result = response.getPropertyAsString("AddRecordV2Result");

            Log.d(TAG, "addRecord result = " + result + ", recordId = " + data.getRecordId() + ", recordDate = " + data.getDate());

            if (result.equals("0")) {
                // The server's id for the new row is stored so that, if this record is fetched
                // again, uploadData sends it to updateRecord instead of adding it a second time.
                int serverId = Integer.parseInt(response.getPropertyAsString("serverId"));
                data.setServerId(serverId);
                // Clearing the update flag and saving by record id marks the local copy as
                // matching the server.
                data.setUpdateFlag(0);
                recordDao.updateBloodGlucoseRecordByRecordId(data);
            }

        } catch (Exception e) {
            // Exceptions are swallowed, so result keeps whatever it held when the failure
            // happened: the initial empty string, or the code already read.
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Sends an edit of a reading that already has a server id to UpdateRecordV2. It returns the
     * same kinds of codes as addRecord, and on "0" it only clears the update flag, because the
     * server id is already stored.
     */
    private String updateRecord(BloodGlucoseData data) {

        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "UpdateRecordV2");

            PropertyInfo id = new PropertyInfo();
            id.setName("id");
            id.setValue(userinfo.getEncryptUserName());
            request.addProperty(id);

            PropertyInfo password = new PropertyInfo();
            password.setName("password");
            password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(password);

            PropertyInfo serverId = new PropertyInfo();
            serverId.setName("serverId");
            // Names the server row to replace; uploadData calls this method only for records whose
            // server id is not 0.
            serverId.setValue(data.getServerId());
            request.addProperty(serverId);

            String recordTime = data.getDate().replace("/", "-").replace(" ", "T");
            PropertyInfo recordTimePropertyInfo = new PropertyInfo();
            recordTimePropertyInfo.setName("recordTime");
            recordTimePropertyInfo.setValue(recordTime);
            request.addProperty(recordTimePropertyInfo);

            PropertyInfo autoMeasure = new PropertyInfo();
            autoMeasure.setName("autoMeasure");
            autoMeasure.setValue(data.getAutoMeasure());
            request.addProperty(autoMeasure);

            PropertyInfo consistency = new PropertyInfo();
            consistency.setName("consistency");
            consistency.setValue(Integer.valueOf(data.getGLU()));
            request.addProperty(consistency);

            PropertyInfo typeId = new PropertyInfo();
            typeId.setName("typeId");
            typeId.setValue(data.getMeasurePeriodIndex());
            request.addProperty(typeId);

            PropertyInfo memo = new PropertyInfo();
            memo.setName("memo");
            memo.setValue(data.getRemark());
            request.addProperty(memo);

            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    110);
            soapEnvelope.bodyOut = request;
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            md.register(soapEnvelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(
                    "https://cloud1.records.example/WebService/BloodSugar.asmx");

            transportSE.call(getApplicationContext(), "http://tempuri.org/UpdateRecordV2",
                    soapEnvelope);

            SoapObject response = (SoapObject) soapEnvelope.bodyIn;

            result = response.getPropertyAsString("UpdateRecordV2Result");

            Log.d(TAG, "updateRecord result = " + result + ", recordId = " + data.getRecordId() + ", recordDate = " + data.getDate());

            if (result.equals("0")) {
                data.setUpdateFlag(0);
                recordDao.updateBloodGlucoseRecordByRecordId(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }
}
