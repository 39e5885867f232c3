/*
 * Holds one heart-rate measurement record: heartbeat, pressure, vitality age and emotion index,
 * alongside device address, memo, server id and upload flag. It moves between components through
 * Android Parcel, where writeToParcel and readFromParcel must list the ten fields in the same
 * order. Its time helpers mirror those of the breathing record, parsing record_time with the
 * shared DateFormatHelper.FORMAT and reformatting it for display.
 */
package com.meldarix.ecgbox.database;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ECGHRRecordDataEntity implements Parcelable
{

	/**
	 * Server id for a record not yet tied to a server row. Only the no-arg constructor applies it;
	 * the Parcel constructor reads server_id from the parcel.
	 */
	public static int DEFAULT_SERVER_ID = -1;
	private int id; // 记录id
    private String record_time; // 记录生成时间（记录发生的时间）
    private int heartbeat; //心跳
    private int pressure; //压力
    private int vitality_age; //活力年龄
    private int emo_index; //情绪
    private String mac_address;
    private String memo; // 备注
    private int server_id; // 对应服务器记录的id（-1说明该记录尚未上传）
    private int update; // 1，需要上传

    public ECGHRRecordDataEntity()
    {
    	server_id = DEFAULT_SERVER_ID;
    }
    
    public ECGHRRecordDataEntity(Parcel source)
    {  
            //直接调用读数据的方法  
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
     * Parses record_time in the device's current time zone and re-renders it with FORMAT_BY_MIN,
     * so yyyy.MM.dd HH:mm:ss becomes yyyy/MM/dd HH:mm. An unparseable value gives an empty string.
     */
    public String getRecordTimeHistory()
    {
        String result = "";
        try
        {
            TimeZone tz = Calendar.getInstance().getTimeZone();
            // Setting the zone on the shared static FORMAT also affects every other user of that
            // formatter from then on.
            DateFormatHelper.FORMAT.setTimeZone(tz);
            Date date = DateFormatHelper.FORMAT.parse(record_time);
            if (date != null)
                result = DateFormatHelper.FORMAT_BY_MIN.format(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Works as getRecordTimeHistory does but formats with FORMAT_FOR_LAST, which keeps the dots
     * and drops the seconds.
     */
    public String getRecordTimeForLast()
    {
        String result = "";
        try
        {
            TimeZone tz = Calendar.getInstance().getTimeZone();
            DateFormatHelper.FORMAT.setTimeZone(tz);
            Date date = DateFormatHelper.FORMAT.parse(record_time);
            if (date != null)
                result = DateFormatHelper.FORMAT_FOR_LAST.format(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Performs the same conversion as DateFormatHelper.convertDateFromServer: yyyy-MM-dd HH:mm:ss
     * goes in and yyyy.MM.dd HH:mm:ss comes out. Returns null when the input does not parse.
     */
    public static String convertDateFromServer(String date) {
        try {
            Date dateServer = DateFormatHelper.FORMAT_SERVER.parse(date);
            if (dateServer != null)
                return DateFormatHelper.FORMAT.format(dateServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public int getHeartbeat()
    {
        return heartbeat;
    }
    
    public void setHeartbeat(int hb)
    {
        this.heartbeat = hb;
    }
    
    public int getPressure()
    {
        return pressure;
    }
    
    public void setPressure(int p)
    {
        pressure = p;
    }
    
    public int getVitalityAge()
    {
        return vitality_age;
    }
    
    public void setVitalityAge(int v)
    {
        vitality_age = v;
    }

    public int getEmoIndex()
    {
        return emo_index;
    }
    
    public void setEmoIndex(int v)
    {
        emo_index = v;
    }
    
    public String getMacAddress()
    {
        return mac_address;
    }
    
    public void setMacAddress(String mac_address)
    {
        this.mac_address = mac_address;
    }
    
    public String getMemo()
    {
        return memo;
    }
    
    public void setMemo(String memo)
    {
        this.memo = memo;
    }

    public int getServer_id()
    {
        return server_id;
    }

    public void setServer_id(int server_id)
    {
        this.server_id = server_id;
    }

    public int getUpdate()
    {        
        return update;
    }

    public void setUpdate(int update)
    {
        this.update = update;
    }

    @Override  
    public int describeContents()  
    {  
        return 0;  
    }  
      
    @Override  
    public void writeToParcel(Parcel dest, int flags)  
    {    
            // Order here defines the parcel layout. readFromParcel must read the same ten values
            // in the same order, or every later field shifts.
            dest.writeInt(this.id);
            dest.writeString(this.record_time);
            dest.writeInt(this.heartbeat);
            dest.writeInt(this.pressure);
            dest.writeInt(this.vitality_age);
            dest.writeInt(this.emo_index);
            dest.writeString(this.mac_address);
            dest.writeString(this.memo);
            dest.writeInt(this.server_id);
            dest.writeInt(this.update);
    }     
      
    public void readFromParcel(Parcel source)  
    {        
            this.id = source.readInt();
            this.record_time = source.readString();
            this.heartbeat = source.readInt();
            this.pressure = source.readInt();
            this.vitality_age = source.readInt();
            this.emo_index = source.readInt();
            this.mac_address = source.readString();
            this.memo = source.readString(); 
            this.server_id = source.readInt();
            this.update = source.readInt();
    }      
      
    /**
     * Lets Android rebuild entities from a Parcel. newArray only allocates the array and leaves
     * every slot null.
     */
    public static final Parcelable.Creator<ECGHRRecordDataEntity> CREATOR = new Parcelable.Creator<ECGHRRecordDataEntity>() {  
            public ECGHRRecordDataEntity createFromParcel(Parcel source)  
            {  
                return new ECGHRRecordDataEntity(source);  
            }  
      
            public ECGHRRecordDataEntity[] newArray(int size)   
            {  
                    return new ECGHRRecordDataEntity[size];  
            }  
    };  
}
