/*
 * Uploads the signed-in user's pending blood pressure readings to a SOAP web service, then
 * broadcasts one result code. onHandleIntent raises the static isUploading flag and runs
 * uploadData. uploadData loads unsent records through the DAO set in onCreate and sends each one
 * to AddRecordV4 when it has no server id, or to UpdateRecordV3 otherwise. On a "0" reply the
 * record is saved back through the DAO with its update flag cleared, and a new record also gets
 * its server id. The add call sends more fields than the update call: device identity and the
 * irregular pulse flag.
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

import tw.com.meldarix.wghserieslibrary.database.BloodPressureDao;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;

public class UpdateBloodPressureRecordService extends MainService {

    private static final String TAG = "UpdateBpRecordService";

    /**
     * Action of the result broadcast; receivers must filter on this exact string.
     */
    public static final String serviceName = "WowGoHealth_UPDATE_BLOOD_PRESSURE_RECORD_SERVICE";

    /**
     * Static and separate from the glucose service's flag; it is set true before the upload and
     * false after the broadcast.
     */
    public static boolean isUploading = false;

    /**
     * Set in onCreate and used by uploadData and both senders, so those must run after onCreate.
     */
    private BloodPressureDao recordDao;

    @Override
    public void onCreate() {
        super.onCreate();
        recordDao = DatabaseProvider.getInstance().getBloodPressureDao();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Raised before the network work so other code checking it sees the whole upload,
        // broadcast included, as in progress.
        isUploading = true;

        String result = uploadData();

        Intent updateIntent = new Intent();
        updateIntent.setAction(serviceName);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // One code stands for the whole batch, chosen by uploadData.
        updateIntent.putExtra("result", result);

        sendBroadcast(updateIntent);

        isUploading = false;
    }

    /**
     * The code returned is that of the first record not accepted, or "0" when every record was
     * accepted. A null array or an empty one returns "0".
     */
    private String uploadData() {
        String result;
        // Only records for the current user are fetched; userinfo comes from the base class.
        BloodPressureData records[] = recordDao.getNotUploadBloodPressureRecordByUserId(userinfo.getUserId());

        if ( records == null ) {
            result = "0";
            return result;
        }

        result = "0";

        for( BloodPressureData data : records ) {
            String recordResult;
            // A server id of 0 marks a record the server has never stored, so it is added; any
            // other id is updated in place.
            if ( data.getServerId() == 0 ) {
                recordResult = addRecord(data);
            } else {
                recordResult = updateRecord(data);
            }
            // All records are still sent after a failure, and only the first code that is not "0"
            // is kept: for codes "0", "2", "0", "7" the result is "2".
            if ( result.equals("0") ) {
                result = recordResult;
            }
        }

        return result;
    }

    /**
     * Posts one new reading to AddRecordV4 and returns the server's code. It returns an empty
     * string if an exception happens before a code is read, which uploadData then counts as a
     * failure.
     */
    private String addRecord(BloodPressureData data) {

        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "AddRecordV4");

            PropertyInfo id = new PropertyInfo();
            id.setName("id");
            id.setValue(userinfo.getEncryptUserName());
            request.addProperty(id);

            PropertyInfo password = new PropertyInfo();
            password.setName("password");
            password.setValue(userinfo.getEncryptUserPwd());
            request.addProperty(password);

            // MacAddress and DeviceType are sent only on add; UpdateRecordV3 does not receive
            // them.
            PropertyInfo macAddress = new PropertyInfo();
            macAddress.setName("MacAddress");
            macAddress.setValue(data.getMacAddress());
            request.addProperty(macAddress);

            PropertyInfo deviceType = new PropertyInfo();
            deviceType.setName("DeviceType");
            deviceType.setValue(data.getDeviceType());
            request.addProperty(deviceType);

            PropertyInfo autoMeasure = new PropertyInfo();
            autoMeasure.setName("autoMeasure");
            autoMeasure.setValue(data.getAutoMeasure());
            request.addProperty(autoMeasure);

            // Slashes become dashes and every space becomes T, so yyyy/MM/dd HH:mm:ss is sent as
            // yyyy-MM-ddTHH:mm:ss.
            String recordTime = data.getDate().replace("/", "-").replace(" ", "T");
            PropertyInfo recordTimePropertyInfo = new PropertyInfo();
            recordTimePropertyInfo.setName("recordTime");
            recordTimePropertyInfo.setValue(recordTime);
            request.addProperty(recordTimePropertyInfo);

            PropertyInfo systolic = new PropertyInfo();
            systolic.setName("systolic");
            // Systolic, diastolic and pulse each pass through Integer.valueOf, so they are set as
            // Integer properties.
            systolic.setValue(Integer.valueOf(data.getSBP()));
            request.addProperty(systolic);

            PropertyInfo diastolic = new PropertyInfo();
            diastolic.setName("diastolic");
            diastolic.setValue(Integer.valueOf(data.getDBP()));
            request.addProperty(diastolic);

            PropertyInfo pulse = new PropertyInfo();
            pulse.setName("pulse");
            pulse.setValue(Integer.valueOf(data.getPulse()));
            request.addProperty(pulse);

            PropertyInfo typeId = new PropertyInfo();
            typeId.setName("typeID");
            // typeID is always sent as 0 here, and its name keeps the uppercase D, unlike the
            // glucose service's typeId; changing the spelling changes the element name in the
            // request.
            typeId.setValue(0);
            request.addProperty(typeId);

            PropertyInfo memo = new PropertyInfo();
            memo.setName("memo");
            memo.setValue(data.getRemark());
            request.addProperty(memo);

            // The irregular pulse flag goes only with an add; updateRecord does not send it.
            PropertyInfo irregularPulseDetectionFlag = new PropertyInfo();
            irregularPulseDetectionFlag.setName("irregularPulseDetectionFlag");
            irregularPulseDetectionFlag.setValue(data.getIRPDFlag());
            request.addProperty(irregularPulseDetectionFlag);

            // SOAP 1.1
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(
                    110);
            soapEnvelope.bodyOut = request;
            // dotNet makes ksoap2 encode the body the way an ASP.NET .asmx endpoint expects.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);
            MarshalDate md = new MarshalDate();
            // MarshalDate lets the envelope serialize java.util.Date values.
            md.register(soapEnvelope);

            HttpTransportGolden transportSE = new HttpTransportGolden(
                    "https://cloud1.records.example/WebService/BloodPreasure.asmx");

            // The SOAPAction header names the same operation as the request body.
            transportSE.call(getApplicationContext(), "http://tempuri.org/AddRecordV4",
                    soapEnvelope);

            SoapObject response = (SoapObject) soapEnvelope.bodyIn;

            // "0" means accepted; any other code is returned as is.
            result = response.getPropertyAsString("AddRecordV4Result");

            Log.d(TAG, "addRecord result = " + result + ", recordId = " + data.getRecordId() + ", recordDate = " + data.getDate());

            if (result.equals("0")) {
                // Storing the issued server id means that, if this record is fetched again,
                // uploadData routes it to updateRecord instead of adding a duplicate.
                int serverId = Integer.parseInt(response.getPropertyAsString("serverId"));
                data.setServerId(serverId);
                data.setUpdateFlag(0);
                recordDao.updateBloodPressureRecordByRecordId(data);
            }

        } catch (Exception e) {
            // Exceptions are swallowed, so the method returns what result held at that moment:
            // empty, or a code already read.
            e.printStackTrace();
        }

        return result;

    }

    /**
     * Sends changed values for a record that already has a server id to UpdateRecordV3. It returns
     * codes as addRecord does, and on "0" it only clears the update flag.
     */
    private String updateRecord(BloodPressureData data) {

        String result = "";

        try {

            SoapObject request = new SoapObject("http://tempuri.org/", "UpdateRecordV3");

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
            // Identifies the server row to replace; it is never 0 here, because uploadData sends
            // only records with a server id to this method.
            serverId.setValue(data.getServerId());
            request.addProperty(serverId);

            PropertyInfo autoMeasure = new PropertyInfo();
            autoMeasure.setName("autoMeasure");
            autoMeasure.setValue(data.getAutoMeasure());
            request.addProperty(autoMeasure);

            String recordTime = data.getDate().replace("/", "-").replace(" ", "T");
            PropertyInfo recordTimePropertyInfo = new PropertyInfo();
            recordTimePropertyInfo.setName("recordTime");
            recordTimePropertyInfo.setValue(recordTime);
            request.addProperty(recordTimePropertyInfo);

            PropertyInfo systolic = new PropertyInfo();
            systolic.setName("systolic");
            systolic.setValue(Integer.valueOf(data.getSBP()));
            request.addProperty(systolic);

            PropertyInfo diastolic = new PropertyInfo();
            diastolic.setName("diastolic");
            diastolic.setValue(Integer.valueOf(data.getDBP()));
            request.addProperty(diastolic);

            PropertyInfo pulse = new PropertyInfo();
            pulse.setName("pulse");
            pulse.setValue(Integer.valueOf(data.getPulse()));
            request.addProperty(pulse);

            PropertyInfo typeId = new PropertyInfo();
            typeId.setName("typeID");
            typeId.setValue(0);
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
                    "https://cloud1.records.example/WebService/BloodPreasure.asmx");

            transportSE.call(getApplicationContext(), "http://tempuri.org/UpdateRecordV3",
                    soapEnvelope);

            SoapObject response = (SoapObject) soapEnvelope.bodyIn;

            result = response.getPropertyAsString("UpdateRecordV3Result");

            Log.d(TAG, "updateRecord result = " + result + ", recordId = " + data.getRecordId() + ", recordDate = " + data.getDate());

            // The server id is already stored, so success only needs the update flag cleared and
            // the record saved by record id.
            if (result.equals("0")) {
                data.setUpdateFlag(0);
                recordDao.updateBloodPressureRecordByRecordId(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;

    }
}
