/*
 * Holds one ECG index result value with its names, unit and ids, and can be passed between Android
 * components as a Parcelable. writeToParcel and readFromParcel move the nine fields in one fixed
 * order, and CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.meldarix.ecgbox.database;

import android.os.Parcel;
import android.os.Parcelable;

public class ECGIndexResultDataEntity implements Parcelable {

	/**
	 * Android uses this to recreate entities from a Parcel; newArray only allocates an array of
	 * nulls of the given size.
	 */
	public static final Parcelable.Creator<ECGIndexResultDataEntity> CREATOR = new Creator<ECGIndexResultDataEntity>() {

		public ECGIndexResultDataEntity createFromParcel(final Parcel source) {
			return new ECGIndexResultDataEntity(source);
		}

		public ECGIndexResultDataEntity[] newArray(final int size) {
			return new ECGIndexResultDataEntity[size];
		}
	};
	private int id;
	private String recordTime;
	/**
	 * ECGIndexResultDataSource matches rows on this value in its update and in checkServerExists.
	 */
	private int indexResultId;
	private int indexId;
	/**
	 * Used as the map key in ECGIndexResultDataSource.getIndexResultDataByIndexID, so only one
	 * entry per value is kept there.
	 */
	private int indexParamTypeId;
	private String indexTypeName;
	private String indexName;
	private float indexValue;
	private String indexUnit;

	public ECGIndexResultDataEntity() {
	}

	public ECGIndexResultDataEntity(final Parcel in) {
		this.readFromParcel(in);
	}

	public int getId() {
		return id;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(final String recordTime) {
		this.recordTime = recordTime;
	}

	public int getIndexResultId() {
		return indexResultId;
	}

	public void setIndexResultId(final int indexResultId) {
		this.indexResultId = indexResultId;
	}

	public int getIndexId() {
		return indexId;
	}

	public void setIndexId(final int indexId) {
		this.indexId = indexId;
	}

	public int getIndexParamTypeId() {
		return indexParamTypeId;
	}

	public void setIndexParamTypeId(final int indexParamTypeId) {
		this.indexParamTypeId = indexParamTypeId;
	}

	public String getIndexTypeName() {
		return indexTypeName;
	}

	public void setIndexTypeName(final String indexTypeName) {
		this.indexTypeName = indexTypeName;
	}

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(final String indexName) {
		this.indexName = indexName;
	}

	public float getIndexValue() {
		return indexValue;
	}

	public void setIndexValue(final float indexValue) {
		this.indexValue = indexValue;
	}

	public String getIndexUnit() {
		return indexUnit;
	}

	public void setIndexUnit(final String indexUnit) {
		this.indexUnit = indexUnit;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// Order and types here must match readFromParcel exactly (int, String, int, int, int,
		// String, String, float, String); a field added to one must be added at the same position
		// in the other.
		dest.writeInt(id);
		dest.writeString(recordTime);
		dest.writeInt(indexResultId);
		dest.writeInt(indexId);
		dest.writeInt(indexParamTypeId);
		dest.writeString(indexTypeName);
		dest.writeString(indexName);
		dest.writeFloat(indexValue);
		dest.writeString(indexUnit);
	}

	/**
	 * Public so an existing instance can be refilled; reads in the same order writeToParcel
	 * writes.
	 */
	public void readFromParcel(final Parcel in) {
		id = in.readInt();
		recordTime = in.readString();
		indexResultId = in.readInt();
		indexId = in.readInt();
		indexParamTypeId = in.readInt();
		indexTypeName = in.readString();
		indexName = in.readString();
		indexValue = in.readFloat();
		indexUnit = in.readString();
	}
}
