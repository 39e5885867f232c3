/*
 * Holds one composite HRV index result as plain fields and carries it between Android components
 * as a Parcelable. The data source fills it from a cursor column by column, and reads it back
 * through the getters for inserts and updates. The Parcel path writes and reads the same fields in
 * one fixed order, and CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.meldarix.ecgbox.database;

import android.os.Parcel;
import android.os.Parcelable;

public class ECGMeasCompositeIndexDataEntity implements Parcelable {

    /**
     * Filled from the ID column on reads. Inserts and updates never write it, so a value set here
     * is not stored.
     */
    private int id;
    /**
     * Lookups sort rows by the RecordTime column in descending order to decide which row is the
     * latest for an IndexID.
     */
    private String recordTime;
    /**
     * Key that updateECGMeasCompositeIndex matches rows on. checkServerExists also looks rows up
     * by this value.
     */
    private int measurementCompositeIndexId;
    /**
     * Key for lookups and deletes by index. getMeasCompositeIndexDataByIndexID returns only the
     * newest row that has this value.
     */
    private int indexId;
    private String type;
    /**
     * The fifteen float measurements from here to meanRR map to columns of similar names, for
     * example sdnn to SDNN and LFHF to LFHF. The mapping is done by column name, not by position.
     */
    private float sdnn;
    private float sdnnRatio;
    private float LF;
    private float LFRatio;
    private float LFPercent;
    private float LFPercentRatio;
    private float HF;
    private float HFRatio;
    private float LFHF;
    private float LFHFRatio;
    private float heartRate;
    private float HRVAge;
    private float RRSpread;
    private float VLF;
    private float meanRR;
    private String analysisStatus;
    private String ansType;
    private String ihb;

    /**
     * Leaves the int and float fields at 0 and the strings at null until setters or a cursor fill
     * them.
     */
    public ECGMeasCompositeIndexDataEntity () {
    }

    /**
     * Used by CREATOR. Every field is filled in the order writeToParcel wrote them.
     */
    public ECGMeasCompositeIndexDataEntity (Parcel source) {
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

    public void setRecordTime(String recordTime) {
        this.recordTime = recordTime;
    }

    public int getMeasurementCompositeIndexId() {
        return measurementCompositeIndexId;
    }

    public void setMeasurementCompositeIndexId(int measurementCompositeIndexId) {
        this.measurementCompositeIndexId = measurementCompositeIndexId;
    }

    public int getIndexId() {
        return indexId;
    }

    public void setIndexId(int indexId) {
        this.indexId = indexId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getSdnn() {
        return sdnn;
    }

    public void setSdnn(float sdnn) {
        this.sdnn = sdnn;
    }

    public float getSdnnRatio() {
        return sdnnRatio;
    }

    public void setSdnnRatio(float sdnnRatio) {
        this.sdnnRatio = sdnnRatio;
    }

    public float getLF() {
        return LF;
    }

    public void setLF(float LF) {
        this.LF = LF;
    }

    public float getLFRatio() {
        return LFRatio;
    }

    public void setLFRatio(float LFRatio) {
        this.LFRatio = LFRatio;
    }

    public float getLFPercent() {
        return LFPercent;
    }

    public void setLFPercent(float LFPercent) {
        this.LFPercent = LFPercent;
    }

    public float getLFPercentRatio() {
        return LFPercentRatio;
    }

    public void setLFPercentRatio(float LFPercentRatio) {
        this.LFPercentRatio = LFPercentRatio;
    }

    public float getHF() {
        return HF;
    }

    public void setHF(float HF) {
        this.HF = HF;
    }

    public float getHFRatio() {
        return HFRatio;
    }

    public void setHFRatio(float HFRatio) {
        this.HFRatio = HFRatio;
    }

    public float getLFHF() {
        return LFHF;
    }

    public void setLFHF(float LFHF) {
        this.LFHF = LFHF;
    }

    public float getLFHFRatio() {
        return LFHFRatio;
    }

    public void setLFHFRatio(float LFHFRatio) {
        this.LFHFRatio = LFHFRatio;
    }

    public float getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(float heartRate) {
        this.heartRate = heartRate;
    }

    public float getHRVAge() {
        return HRVAge;
    }

    public void setHRVAge(float HRVAge) {
        this.HRVAge = HRVAge;
    }

    public float getRRSpread() {
        return RRSpread;
    }

    public void setRRSpread(float RRSpread) {
        this.RRSpread = RRSpread;
    }

    public float getVLF() {
        return VLF;
    }

    public void setVLF(float VLF) {
        this.VLF = VLF;
    }

    public float getMeanRR() {
        return meanRR;
    }

    public void setMeanRR(float meanRR) {
        this.meanRR = meanRR;
    }

    public String getAnalysisStatus() {
        return analysisStatus;
    }

    public void setAnalysisStatus(String analysisStatus) {
        this.analysisStatus = analysisStatus;
    }

    public String getAnsType() {
        return ansType;
    }

    public void setAnsType(String ansType) {
        this.ansType = ansType;
    }

    public String getIhb() {
        return ihb;
    }

    public void setIhb(String ihb) {
        this.ihb = ihb;
    }

    /**
     * None of the fields holds a file descriptor, so no special content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the format of the parcel. readFromParcel reads the same 23 values in
        // the same sequence. Adding, removing or moving a field here without the same change there
        // shifts every later value into the wrong field.
        dest.writeInt(id);
        dest.writeString(recordTime);
        dest.writeInt(measurementCompositeIndexId);
        dest.writeInt(indexId);
        dest.writeString(type);
        // VLF and meanRR follow RRSpread here, while the data source's column list puts
        // AnalysisStatus and AnsType first. Only this parcel order and readFromParcel need to
        // agree.
        dest.writeFloat(sdnn);
        dest.writeFloat(sdnnRatio);
        dest.writeFloat(LF);
        dest.writeFloat(LFRatio);
        dest.writeFloat(LFPercent);
        dest.writeFloat(LFPercentRatio);
        dest.writeFloat(HF);
        dest.writeFloat(HFRatio);
        dest.writeFloat(LFHF);
        dest.writeFloat(LFHFRatio);
        dest.writeFloat(heartRate);
        dest.writeFloat(HRVAge);
        dest.writeFloat(RRSpread);
        dest.writeFloat(VLF);
        dest.writeFloat(meanRR);
        // These strings may be null. writeString and readString carry null through unchanged.
        dest.writeString(analysisStatus);
        dest.writeString(ansType);
        dest.writeString(ihb);
    }

    /**
     * Public, so an existing instance can be refilled. It reads from the Parcel's current
     * position, so the Parcel must be positioned where writeToParcel started writing.
     */
    public void readFromParcel(Parcel source) {
        id = source.readInt();
        recordTime = source.readString();
        measurementCompositeIndexId = source.readInt();
        indexId = source.readInt();
        type = source.readString();
        sdnn = source.readFloat();
        sdnnRatio = source.readFloat();
        LF = source.readFloat();
        LFRatio = source.readFloat();
        LFPercent = source.readFloat();
        LFPercentRatio = source.readFloat();
        HF = source.readFloat();
        HFRatio = source.readFloat();
        LFHF = source.readFloat();
        LFHFRatio = source.readFloat();
        heartRate = source.readFloat();
        HRVAge = source.readFloat();
        RRSpread = source.readFloat();
        VLF = source.readFloat();
        meanRR = source.readFloat();
        analysisStatus = source.readString();
        ansType = source.readString();
        ihb = source.readString();
    }

    /**
     * Required by the Parcelable contract. Android calls createFromParcel when it unmarshals one
     * entity and newArray when it needs a typed array of a given size.
     */
    public static final Creator<ECGMeasCompositeIndexDataEntity> CREATOR = new Creator<ECGMeasCompositeIndexDataEntity>() {

        @Override
        public ECGMeasCompositeIndexDataEntity createFromParcel(Parcel source) {
            return new ECGMeasCompositeIndexDataEntity(source);
        }

        @Override
        public ECGMeasCompositeIndexDataEntity[] newArray(int size) {
            return new ECGMeasCompositeIndexDataEntity[size];
        }

    };
}
