/*
 * Holds one breathing-training record: timing, difficulty level, heart-rate summary and detail,
 * device address, plan, R-R and RSA text, and a figure image. It also carries the server id and
 * upload flag that drive syncing. Instances move between components through Android Parcel, where
 * writeToParcel and readFromParcel must keep the same field order. Two helpers reformat the stored
 * record time for display through the shared formatters in DateFormatHelper.
 */
package com.meldarix.ecgbox.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ECGBreathRecordDataEntity implements Parcelable {
    
    /**
     * Marks a record with no server counterpart. The no-arg constructor assigns it, while the
     * Parcel constructor takes server_id from the parcel instead. It is a non-final static, so
     * changing it changes the default for every instance created afterwards.
     */
    public static int DEFAULT_SERVER_ID = -1;
    
    private int id; // 记录id
    private String record_time; // 记录生成时间（记录发生的时间）
    private int level;// 难度等级
    private int training_time;// 训练时间
    private int avg_hr;// 平均心率
    private int max_hr;// 最大心率
    private int min_hr;// 最小心率
    private String hr_detail;// 心率明细
    private String mac_address; // MAC地址，监测设备的id
    private String memo; // 备注
    private int server_id; // 对应服务器记录的id（-1说明该记录尚未上传）
    private int update; // 1，需要上传
    private String training_plan;
    private String full_r2r;
    private String rsa_score;
    /**
     * Raw image bytes. The getter and setter hand over the same array reference, so later changes
     * to the array show through both sides.
     */
    private byte[] figure_img;
    
    public ECGBreathRecordDataEntity() {
        server_id = DEFAULT_SERVER_ID;
    }
    
    /**
     * Called by CREATOR. It reads every field from the parcel in the order writeToParcel wrote
     * them.
     */
    public ECGBreathRecordDataEntity(Parcel source) {
        // 直接调用读数据的方法
        readFromParcel(source);
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public String getRecordTime() {
        return record_time;
    }
    
    public void setRecordTime(String record_time) {
        this.record_time = record_time;
    }
    
    /**
     * Parses record_time with FORMAT after pointing FORMAT at the device's current time zone, then
     * renders it with FORMAT_BY_MIN and drops the seconds, so yyyy.MM.dd HH:mm:ss becomes
     * yyyy/MM/dd HH:mm. Returns an empty string when parsing fails.
     */
    public String getRecordTimeHistory() {
        String result = "";
        try {
            TimeZone tz = Calendar.getInstance()
                    .getTimeZone();
            // This changes the shared static FORMAT for all of its callers, not only for this
            // method.
            DateFormatHelper.FORMAT.setTimeZone(tz);
            Date date = DateFormatHelper.FORMAT.parse(record_time);
            if (date != null)
                result = DateFormatHelper.FORMAT_BY_MIN.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Does the same parse as getRecordTimeHistory but renders with FORMAT_FOR_LAST, which keeps
     * the dot separators and drops the seconds. Returns an empty string on a parse failure.
     */
    public String getRecordTimeForLast() {
        String result = "";
        try {
            TimeZone tz = Calendar.getInstance()
                    .getTimeZone();
            DateFormatHelper.FORMAT.setTimeZone(tz);
            Date date = DateFormatHelper.FORMAT.parse(record_time);
            if (date != null)
                result = DateFormatHelper.FORMAT_FOR_LAST.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    public int getLevel() {
        return level;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
    
    public int getTrainingTime() {
        return training_time;
    }
    
    public void setTrainingTime(int training_time) {
        this.training_time = training_time;
    }
    
    public int getAvgHr() {
        return avg_hr;
    }
    
    public void setAvgHr(int avg_hr) {
        this.avg_hr = avg_hr;
    }
    
    public int getMaxHr() {
        return max_hr;
    }
    
    public void setMaxHr(int max_hr) {
        this.max_hr = max_hr;
    }
    
    public int getMinHr() {
        return min_hr;
    }
    
    public void setMinHr(int min_hr) {
        this.min_hr = min_hr;
    }
    
    public String getHrDetail() {
        return hr_detail;
    }
    
    public void setHrDetail(String hr_detail) {
        this.hr_detail = hr_detail;
    }
    
    public String getMacAddress() {
        return mac_address;
    }
    
    public void setMacAddress(String mac_address) {
        this.mac_address = mac_address;
    }
    
    public String getMemo() {
        return memo;
    }
    
    public void setMemo(String memo) {
        this.memo = memo;
    }
    
    public int getServerId() {
        return server_id;
    }
    
    public void setServerId(int server_id) {
        this.server_id = server_id;
    }
    
    public int getUpdate() {
        return update;
    }
    
    public void setUpdate(int update) {
        this.update = update;
    }
    
    public void setTrainingPlan(String plan) {
        training_plan = plan;
    }
    
    public String getTrainingPlan() {
        return training_plan;
    }
    
    public void setFullR2R(String r2r) {
        full_r2r = r2r;
    }
    
    public String getFullR2R() {
        return full_r2r;
    }
    
    public void setRSAScore(String rsa) {
        rsa_score = rsa;
    }
    
    public String getRSAScore() {
        return rsa_score;
    }

    public void setFigureImg(byte[] img) {
        figure_img = img;
    }

    public byte[] getFigureImg() {
        return figure_img;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the parcel layout. readFromParcel reads in exactly this sequence, so
        // adding or moving a field means changing both methods together.
        dest.writeInt(this.id);
        dest.writeString(this.record_time);
        dest.writeInt(this.level);
        dest.writeInt(this.training_time);
        dest.writeInt(this.avg_hr);
        dest.writeInt(this.max_hr);
        dest.writeInt(this.min_hr);
        dest.writeString(this.hr_detail);
        dest.writeString(this.mac_address);
        dest.writeString(this.memo);
        dest.writeInt(this.server_id);
        dest.writeInt(this.update);
        dest.writeString(this.training_plan);
        dest.writeString(this.full_r2r);
        dest.writeString(this.rsa_score);
        // A null image is written as a -1 length and comes back from createByteArray as null.
        dest.writeByteArray(this.figure_img);
    }
    
    public void readFromParcel(Parcel source) {
        this.id = source.readInt();
        this.record_time = source.readString();
        this.level = source.readInt();
        this.training_time = source.readInt();
        this.avg_hr = source.readInt();
        this.max_hr = source.readInt();
        this.min_hr = source.readInt();
        this.hr_detail = source.readString();
        this.mac_address = source.readString();
        this.memo = source.readString();
        this.server_id = source.readInt();
        this.update = source.readInt();
        this.training_plan = source.readString();
        this.full_r2r = source.readString();
        this.rsa_score = source.readString();
        // createByteArray allocates a new array sized from the parcel, so the read entity does not
        // share the writer's image buffer.
        this.figure_img = source.createByteArray();
    }
    
    /**
     * Lets Android rebuild entities from a Parcel. newArray only allocates the array and leaves
     * every slot null.
     */
    public static final Creator<ECGBreathRecordDataEntity> CREATOR = new Creator<ECGBreathRecordDataEntity>() {
        public ECGBreathRecordDataEntity createFromParcel(Parcel source) {
            return new ECGBreathRecordDataEntity(source);
        }
        
        public ECGBreathRecordDataEntity[] newArray(
                int size) {
            return new ECGBreathRecordDataEntity[size];
        }
    };
}
