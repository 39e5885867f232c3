/*
 * Base class for the temperature services: as an IntentService it handles each queued intent in
 * turn on a worker thread named "TemperatureService", and subclasses override onHandleIntent to do
 * the work. It also holds action strings sharing one prefix, a shared ISO-8601 date pattern, and a
 * parameter object with the web-service names.
 */
package com.meldarix.temperature.service;

import android.app.IntentService;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class TemperatureService extends IntentService {
	public static final String UpdateTemperatureRecordServiceFromList = "WowGoHealth_UpdateTemperatureRecordServiceFromList";
	public static final String UpdateTemperatureRecordServiceFromModify = "WowGoHealth_UpdateTemperatureRecordServiceFromModify";
	public static final String UpdateTemperatureRecordServiceFromNew = "WowGoHealth_UpdateTemperatureRecordServiceFromNew";
	public static final String SyncTemperatureRecordServiceFromList = "WowGoHealth_SyncTemperatureRecordServiceFromList";
	public static final String DeleteTemperatureRecordService = "WowGoHealth_DeleteTemperatureRecordService";
	public static final String GetTemperatureRecordCountByDateService = "WowGoHealth_GetTemperatureRecordCountByDateService";
	public static final String GetTemperatureRecordVersionService = "WowGoHealth_GetTemperatureRecordVersionService";
	public static final String GetTemperatureRecordByDateServiceFromChart = "WowGoHealth_GetTemperatureRecordByDateServiceFromChart";
	public static final String GetTemperatureRecordByDateServiceFromList = "WowGoHealth_GetTemperatureRecordByDateServiceFromList";
	public static SimpleDateFormat FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

	public TemperatureService() {
		super("TemperatureService");
	}
	/**
	 * Each service instance gets its own copy of the endpoint and method names.
	 */
	protected TemperatureServiceParamete pars= new TemperatureServiceParamete();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * Left empty, because each subclass supplies its own handling.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
	}

}
