/*
 * Holds one temperature reading as a mutable bean whose fields mirror the record-table columns,
 * and moves it between Android components as a Parcelable. CREATOR and the Parcel constructor
 * rebuild an instance by reading the fields in exactly the order writeToParcel writes them. Shared
 * static date formats convert timestamps between the dashed form used by the server and the
 * slashed form used by FORMAT2. Apart from that conversion, every method stores or returns a
 * single field.
 */
package com.meldarix.temperature.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TemperatureRecordDataEntity implements Parcelable {

	/**
	 * Marks a record with no server-side identifier yet; only the no-argument constructor assigns
	 * it, and a parcelled instance keeps whatever serverId was written.
	 */
	public static int DEFAULT_SERVER_ID = -1;
	
	/**
	 * These patterns differ only in separators: dots here, dashes in FORMAT_SERVER and slashes in
	 * FORMAT2, while FORMAT_DATE drops the time part.
	 */
	public static SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);

	public static SimpleDateFormat FORMAT_SERVER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("yyyy.MM.dd", Locale.US);
	
	public static final SimpleDateFormat FORMAT2 = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss", Locale.US);

	public static final Creator<TemperatureRecordDataEntity> CREATOR = new Creator<TemperatureRecordDataEntity>() {
		@Override
		public TemperatureRecordDataEntity createFromParcel(Parcel source) {

			return new TemperatureRecordDataEntity(source);
		}

		@Override
		public TemperatureRecordDataEntity[] newArray(int size) {
			return new TemperatureRecordDataEntity[size];
		}
	};

	private int id;
	private String recordTime;
	private float value;
	private int location;
	private int unit;
	private String deviceType;
	private String macAddress;
	private String auto;
	private String memo;	
	private int serverId;
	private int update;
	private String status;
	private String lastUpdate;

	public TemperatureRecordDataEntity() {
		this.serverId = DEFAULT_SERVER_ID;
	}

	/**
	 * All fields come straight from the parcel, so serverId is not reset to DEFAULT_SERVER_ID
	 * here.
	 */
	public TemperatureRecordDataEntity(Parcel source) {
		readFromParcel(source);

	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRecordTime() {
		return recordTime;
	}
	
	/**
	 * Parses dashed server text and reformats it with slashes, keeping the time. For example, a
	 * yyyy-MM-dd value at 14:05:09 comes back with the same digits and "/" separators. Null or
	 * unparseable input throws inside the try block, and the method then prints the trace and
	 * returns null, so callers must handle a null result.
	 */
	public static String convertDateFromServer(String serverData) {
		try {
			Date date = FORMAT_SERVER.parse(serverData);
			if (date != null) {
				return FORMAT2.format(date);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void setRecordTime(String recordTime) {
		
		this.recordTime = recordTime;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}
	
	public String getAuto() {
		return auto;
	}

	public void setAuto(String auto) {
		this.auto = auto;
	};

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	};

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	};
	
	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getUpdate() {
		return update;
	}

	public void setUpdate(int update) {
		this.update = update;
	}
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Parcel values carry no names, so adding or reordering a field here needs the same change
		// in readFromParcel, or every later field is read from the wrong position.
		dest.writeInt(id);
		dest.writeString(recordTime);
		dest.writeFloat(value);
		dest.writeInt(location);
		dest.writeInt(unit);
		dest.writeString(macAddress);
		dest.writeString(deviceType);
		dest.writeString(auto);
		dest.writeString(memo);
		dest.writeInt(serverId);
		dest.writeInt(update);
		dest.writeString(status);
		dest.writeString(lastUpdate);
	}

	public void readFromParcel(Parcel source) {

		// Reads mirror writeToParcel one for one. A mismatched type, such as readString where an
		// int was written, shifts all the fields that follow.
		this.id = source.readInt();
		this.recordTime = source.readString();
		this.value = source.readFloat();
		this.location = source.readInt();
		this.unit = source.readInt();
		this.macAddress = source.readString();
		this.deviceType = source.readString();
		this.auto = source.readString();
		this.memo = source.readString();
		this.serverId = source.readInt();
		this.update = source.readInt();
		this.status = source.readString();
		this.lastUpdate = source.readString();

	}
	

}
