/*
 * Holds the SOAP settings the ECG services send with each web-service call: a shared namespace,
 * two endpoint addresses and, for each operation, a method name with its SOAP action. Each bare
 * name is used as the request element and as the stem of the reply's name-plus-Result property.
 * The same name prefixed by the namespace is passed as the SOAP action to the transport call. All
 * values are instance fields, so they are read through an instance such as ECGService.pars.
 */
package com.meldarix.ecgbox.service;

public class ECGServiceParamete {
    /**
     * Used both as the namespace of every request object and as the prefix of every SOAP action
     * below, so changing it changes both at once.
     */
    public final String NAMESPACE = "http://tempuri.org/";

    /************************* ECG ****************************/
    public final String ECG_HR_URL = "https://cloud.service.example/WowGoWebService/ECG.asmx";
    /**
     * Method names go to the server verbatim, so each must match the operation name the service
     * publishes, including any version suffix.
     */
    public final String ECG_ADD_ECG_HR_RECORD_METHOD = "AddECGHRRecord";
    public final String ECG_ADD_ECG_HR_RECORD = NAMESPACE + ECG_ADD_ECG_HR_RECORD_METHOD;
    public final String UPDATE_ECG_HR_RECORD_METHOD = "UpdateECGHRRecord";
    public final String UPDATE_ECG_HR_RECORD = NAMESPACE + UPDATE_ECG_HR_RECORD_METHOD;
    public final String GET_ECG_HR_RECORD_VERSION_METHOD = "GetECGHRRecordVersion";
    public final String GET_ECG_HR_RECORD_VERSION = NAMESPACE + GET_ECG_HR_RECORD_VERSION_METHOD;
    public final String GET_ECG_HR_RECORD_COUNT_BY_VERSION_METHOD = "GetECGHRRecordCountByVersion";
    public final String GET_ECG_HR_RECORD_COUNT_BY_VERSION = NAMESPACE + GET_ECG_HR_RECORD_COUNT_BY_VERSION_METHOD;
    public final String SYNC_ECG_HR_RECORD_METHOD = "SyncECGHRRecord";
    public final String SYNC_ECG_HR_RECORD = NAMESPACE + SYNC_ECG_HR_RECORD_METHOD;
    public final String GET_ECG_HR_RECORD_COUNT_BY_DATE_METHOD = "GetECGHRRecordCountByDate";
    public final String GET_ECG_HR_RECORD_COUNT_BY_DATE = NAMESPACE + GET_ECG_HR_RECORD_COUNT_BY_DATE_METHOD;
    public final String GET_ECG_HR_RECORD_BY_DATE_METHOD = "GetECGHRRecordByDate";
    public final String GET_ECG_HR_RECORD_BY_DATE = NAMESPACE + GET_ECG_HR_RECORD_BY_DATE_METHOD;

    /**
     * Breath-record operations sit in the ECG group; the breath count service calls its operation
     * on ECG_HR_URL.
     */
    public final String ECG_ADD_ECG_BREATH_RECORD_METHOD = "AddECGBreathRecordV2";
    public final String ECG_ADD_ECG_BREATH_RECORD = NAMESPACE + ECG_ADD_ECG_BREATH_RECORD_METHOD;
    public final String GET_ECG_BREATH_RECORD_COUNT_BY_DATE_METHOD = "GetECGBreathRecordCountByDate";
    public final String GET_ECG_BREATH_RECORD_COUNT_BY_DATE = NAMESPACE + GET_ECG_BREATH_RECORD_COUNT_BY_DATE_METHOD;
    public final String GET_ECG_BREATH_RECORD_METHOD = "GetECGBreathRecord";
    public final String GET_ECG_BREATH_RECORD = NAMESPACE + GET_ECG_BREATH_RECORD_METHOD;

    /************************* HRV ****************************/
    public final String ECG_HRV_URL = "https://cloud.service.example/WowGoWebService/HRV.asmx";
    /**
     * The index, index-result and composite-index operations below are grouped with ECG_HRV_URL;
     * the calling service picks the endpoint for each call, not this class.
     */
    public final String ECG_ADD_INDEX_RECORD_METHOD = "AddIndexRecordV4";
    public final String ECG_ADD_INDEX_RECORD = NAMESPACE + ECG_ADD_INDEX_RECORD_METHOD;

    public final String ECG_UPDATE_INDEX_RECORD_METHOD = "UpdateIndexRecordV3";
    public final String ECG_UPDATE_INDEX_RECORD = NAMESPACE + ECG_UPDATE_INDEX_RECORD_METHOD;

    public final String ECG_GET_INDEX_RECORD_VERSION_METHOD = "GetIndexRecordVersionV2";
    public final String ECG_GET_INDEX_RECORD_VERSION = NAMESPACE + ECG_GET_INDEX_RECORD_VERSION_METHOD;

    public final String ECG_GET_INDEX_RECORD_BY_DATE_METHOD = "GetIndexRecordByDateV2";
    public final String ECG_GET_INDEX_RECORD_BY_DATE = NAMESPACE + ECG_GET_INDEX_RECORD_BY_DATE_METHOD;

    public final String ECG_SYNC_INDEX_RECORD_RESULT_METHOD = "SyncIndexResultV2";
    public final String ECG_SYNC_INDEX_RECORD_RESULT = NAMESPACE + ECG_SYNC_INDEX_RECORD_RESULT_METHOD;

    public final String ECG_SYNC_MEASCOMPOSITE_INDEX_METHOD = "SyncMeasCompositeIndexV2";
    public final String ECG_SYNC_MEASCOMPOSITE_INDEX = NAMESPACE + ECG_SYNC_MEASCOMPOSITE_INDEX_METHOD;

    public final String ECG_GET_MEASCOMPOSITE_INDEX_BY_DATE_METHOD = "GetMeasCompositeIndexByDateV2";
    public final String ECG_GET_MEASCOMPOSITE_INDEX_BY_DATE = NAMESPACE + ECG_GET_MEASCOMPOSITE_INDEX_BY_DATE_METHOD;

    public final String ECG_GET_INDEX_RESULT_BY_DATE_METHOD = "GetIndexResultByDateV2";
    public final String ECG_GET_INDEX_RESULT_BY_DATE = NAMESPACE + ECG_GET_INDEX_RESULT_BY_DATE_METHOD;

    public final String ECG_GET_INDEX_RESULT_VERSION_METHOD = "GetIndexResultVersionV2";
    public final String ECG_GET_INDEX_RESULT_VERSION = NAMESPACE + ECG_GET_INDEX_RESULT_VERSION_METHOD;

    public final String ECG_SYNC_INDEX_RECORD_METHOD = "SyncIndexRecordV2";
    public final String ECG_SYNC_INDEX_RECORD = NAMESPACE + ECG_SYNC_INDEX_RECORD_METHOD;
}
