/*
 * Holds one index record as plain fields and carries it across a Parcel. A new instance starts
 * with server id DEFAULT_SERVER_ID, while one built from a Parcel takes every field, server id
 * included, from the stream. Two helpers reformat record_time for display. Both parse it with the
 * shared DateFormatHelper.FORMAT after setting that formatter's time zone to the device default,
 * so the setting stays in place for later users of the formatter.
 */
package com.meldarix.ecgbox.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ECGIndexRecordDataEntity implements Parcelable
{
    private int id;
    private String record_time;
    private String type;
    private String R2r;
    private String mac_address;
    private String status;
    private String memo;
    private int server_id;
    private String last_update;
    private int update;
    private String sdt;
    private String edt;
    private String tz;
    private String smooth;
    /**
     * This is the starting server id for records built with the no-argument constructor. It is
     * public and not final, so an assignment anywhere changes it for all later instances.
     */
    public static int DEFAULT_SERVER_ID = -1;

    public ECGIndexRecordDataEntity()
    {
        setServerId(DEFAULT_SERVER_ID);
    }

    public ECGIndexRecordDataEntity(Parcel source)
    {
        readFromParcel(source);
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getRecordTime()
    {
        return record_time;
    }

    public void setRecordTime(String record_time)
    {
        this.record_time = record_time;
    }

    /**
     * Parses record_time in the device's current time zone and formats it with FORMAT_FOR_LAST. If
     * parsing fails, the error is printed and an empty string is returned.
     */
    public String getRecordTimeForLast()
    {
        String date = "";
        try
        {
            Date d;
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            // Setting the zone on the shared FORMAT object changes it for every later use of that
            // formatter as well.
            DateFormatHelper.FORMAT.setTimeZone(tz);
            d = DateFormatHelper.FORMAT.parse(record_time);
            if(d != null)
            {
                date = DateFormatHelper.FORMAT_FOR_LAST.format(d);
            }
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Parses the same way as getRecordTimeForLast, but formats the result with FORMAT_SERVER and
     * likewise returns an empty string when parsing fails.
     */
    public String getRecordTimeHistory()
    {
        String date = "";
        try
        {
            Date d;
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            DateFormatHelper.FORMAT.setTimeZone(tz);
            d = DateFormatHelper.FORMAT.parse(record_time);
            if(d != null)
            {
                date = DateFormatHelper.FORMAT_SERVER.format(d);
            }
        }
        catch(ParseException e)
        {
            e.printStackTrace();
        }
        return date;
    }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    public String getR2r() { return R2r; }

    public void setR2r(String R2r) { this.R2r = R2r; }

    public String getMacAddress() { return mac_address; }

    public void setMacAddress(String mac_address) { this.mac_address = mac_address; }

    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public String getMemo() { return memo; }

    public void setMemo(String memo) { this.memo = memo; }

    public int getServerId() { return server_id; }

    public void setServerId(int server_id) { this.server_id = server_id; }

    public String getLastUpdate() { return last_update; }

    public void setLastUpdate(String last_update) { this.last_update = last_update; }

    public int getUpdate() { return update; }

    public void setUpdate(int update) { this.update = update; }

    public void setSDT(String sdt) { this.sdt = sdt; }

    public String getSDT() { return sdt; }

    public void setEDT(String edt) { this.edt = edt; }

    public String getEDT() { return edt; }

    public void setTimeZone(String tz) { this.tz = tz; }

    public String getTimeZone() { return tz; }

    public void setSmooth(String smooth) { this.smooth = smooth; }

    public String getSmooth() { return smooth; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order here is the parcel layout. readFromParcel reads the same fourteen values in
     * the same order, and its int and string reads must line up with these writes, so a new field
     * must be added at the same position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(getId());
        dest.writeString(getRecordTime());
        dest.writeString(getType());
        dest.writeString(getR2r());
        dest.writeString(getMacAddress());
        dest.writeString(getStatus());
        dest.writeString(getMemo());
        dest.writeInt(getServerId());
        dest.writeString(getLastUpdate());
        dest.writeInt(getUpdate());
        dest.writeString(getSDT());
        dest.writeString(getEDT());
        dest.writeString(getTimeZone());
        dest.writeString(getSmooth());
    }

    /**
     * This method is public, so an existing instance can also be refilled from a Parcel. It
     * overwrites every field, server id included.
     */
    public void readFromParcel(Parcel source)
    {
        setId(source.readInt());
        setRecordTime(source.readString());
        setType(source.readString());
        setR2r(source.readString());
        setMacAddress(source.readString());
        setStatus(source.readString());
        setMemo(source.readString());
        setServerId(source.readInt());
        setLastUpdate(source.readString());
        setUpdate(source.readInt());
        setSDT(source.readString());
        setEDT(source.readString());
        setTimeZone(source.readString());
        setSmooth(source.readString());
    }

    public static final Parcelable.Creator<ECGIndexRecordDataEntity> CREATOR = new Parcelable.Creator<ECGIndexRecordDataEntity>()
    {
        @Override
        public ECGIndexRecordDataEntity createFromParcel(Parcel source)
        {
            return new ECGIndexRecordDataEntity(source);
        }

        @Override
        public ECGIndexRecordDataEntity[] newArray(int size)
        {
            return new ECGIndexRecordDataEntity[size];
        }
    };
}
