/*
 * Names the SOAP web methods of the temperature service in pairs. The bare name is used to build
 * the request and to read the "<name>Result" reply property, and the namespace plus name is passed
 * as the SOAP action when calling.
 */
package com.meldarix.temperature.service;

public class TemperatureServiceParamete {
	public final String NAMESPACE = "http://tempuri.org/";
	/**
	 * Every request made through this class is posted to this one endpoint.
	 */
	public final String TEMPERATURE_URL = "https://health-service.example/WebService/Temperature.asmx";

	public final String ADD_TEMPERATURE_RECORE_V2 = NAMESPACE + "AddRecordV2";
	public final String ADD_TEMPERATURE_RECORE_V2_METHOD = "AddRecordV2";

	public final String UPDATE_TEMPERATURE_RECORE_V2 = NAMESPACE + "UpdateRecordV2";
	public final String UPDATE_TEMPERATURE_RECORE_V2_METHOD = "UpdateRecordV2";

	public final String GET_TR_RECORD_BY_DATE = NAMESPACE + "GetTRRecordByDate";
	public final String GET_TR_RECORD_BY_DATE_METHOD = "GetTRRecordByDate";

	public final String SYNC_TR_RECORD = NAMESPACE + "SyncTRRecord";
	public final String SYNC_TR_RECORD_METHOD = "SyncTRRecord";

	public final String GET_TR_RECORD_COUNT_BY_DATE = NAMESPACE + "GetTRecordCountByDate";
	public final String GET_TR_RECORD_COUNT_BY_DATE_METHOD = "GetTRecordCountByDate";
	
	public final String GET_TR_RECORD_VERSION = NAMESPACE + "GetTRecordVersion";
	public final String GET_TR_RECORD_VERSION_METHOD = "GetTRecordVersion";

	public final String DELETE_TEMPERATURE_RECORD_V2 = NAMESPACE + "DeleteRecordV2";
	public final String DELETE_TEMPERATURE_RECORD_V2_METHOD = "DeleteRecordV2";

}
