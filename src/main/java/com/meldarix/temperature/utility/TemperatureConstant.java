package com.meldarix.temperature.utility;

/**
 * Intent extra keys shared by the temperature screens and the temperature web services.
 */
public class TemperatureConstant {

	/** Action the service replies on: the broadcast action of the calling activity. */
	public static final String FROM_ACTIVITY = "fromActivity";
	public static final String ID = "id";
	public static final String PASSWORD = "password";
	public static final String RECORD_ID = "recordId";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String SERVER_ID = "serverId";
	public static final String COST = "cost";
	public static final String COUNT = "count";
	public static final String VERSION = "version";
	public static final String TEMPERATURE_ENTITY_LIST = "temperatureEntityList";
}
