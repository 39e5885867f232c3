/*
 * Turns a batch of wristband heart-rate samples into per-day records of 288 five-minute slots and
 * broadcasts the newest reading. heartRateDataAccess overrides the parent's handler and uses the
 * parent's sp preferences and isInThreeMonths check. The samples start at the batch UTC time and
 * are 300 seconds apart. The method places them in the day of the first sample starting at that
 * sample's slot, and spills any that run past midnight into the next day's record. Both records
 * are written through dbHelper only when isInThreeMonths(utc) is true.
 */
package com.zendarel.service;

import android.content.Intent;
import android.util.Log;

import com.calrovia.ble.bean.PedometerHeartRateData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;

public class BleStartDataReceiveHeartRateFixService extends BleStartDataReceiveService {
    private static final String TAG = "BleStartDataReceiveHeartRateFixService";

    @Override
    public void heartRateDataAccess(PedometerHeartRateData heartRateData, SimpleDateFormat simpf, Calendar c, int autoId, DatabaseHelper dbHelper) {
    	System.out.println("heartRateData=" + heartRateData);
    	long utc = heartRateData.getUtc();
    	
    	if(utc != 0) {
    		// utc is in seconds, so it is multiplied by 1000 for Date.
    		String hrDate = simpf.format(new Date(utc*1000));
    		Log.d("Service", TAG + ": HR UTC:" + utc + " to Local Time:" + hrDate);
			String[] test1 = hrDate.split(" ");
    		String[] test2 = test1[1].split(":");
			// index of the five-minute slot of the day holding the first sample
			int arrayIndex = (Integer.parseInt(test2[0]) * 12) + (Integer.parseInt(test2[1])/5);
		    List<Integer> vecHeartRate = heartRateData.getHeartRates();
		    
		    // The list must hold at least one sample; get(size-1) on an empty list throws.
		    Log.d("Service", TAG + ": BlePedoDataReceiving HR="+vecHeartRate.get(vecHeartRate.size()-1));
		    
	    	// The newest sample's time is the first time plus 300 seconds per later sample; four
	    	// samples starting at 13:47 end at 14:02.
	    	String sampleDate = simpf.format(new Date((utc+ ((vecHeartRate.size()-1)*300L))*1000));
    		
			String sampleTime = sampleDate.split(" ")[1].split(":")[0]
					+":"+sampleDate.split(" ")[1].split(":")[1];
				
			String heartRateValue = String.valueOf(vecHeartRate.get(vecHeartRate.size()-1));
			
			// Only a real reading is broadcast and cached: "0", "-1" and an empty value are
			// skipped.
			if(!heartRateValue.equals("0") && !heartRateValue.equals("") && !heartRateValue.equals("-1")) {
				sp.edit().putString("HeartRate_temp", heartRateValue).apply();
				sp.edit().putString("HeartRateTime_temp", sampleTime).apply();
				
				Intent bi = new Intent();
				bi.setAction("WowGoHealth_BLE_PEDO_DATA_RECEIVED");
				bi.addCategory(Intent.CATEGORY_DEFAULT);
				
				bi.putExtra("HeartRate", heartRateValue);
				bi.putExtra("HeartRateTime", sampleTime);

				sendBroadcast(bi);
			}

		    StringBuilder tmp = new StringBuilder();
			int listLength = vecHeartRate.size();
		    Log.d("Service", TAG + ": arrayIndex=" + arrayIndex + " listLength=" + listLength);
		    // Slots before arrayIndex get -1, then samples fill in order, then -1 once the list
		    // runs out. For example, a 13:47 start gives arrayIndex 13*12+47/5 = 165, so slots
		    // 0–164 are -1 and sample 0 goes in slot 165.
		    for(int k=0, array_cnt = 0; k<(24*12); k++) {
		    	if(k<arrayIndex) {
		    		if(tmp.length() == 0) {
		    			tmp.append("-1");	
		    		} else {
		    			tmp.append(",");
		    			tmp.append("-1");	
		    		}
		    		
		    	} else {
	    			if(tmp.length() == 0) {
	    				tmp.append(vecHeartRate.get(array_cnt));
		    		} else {
		    			if(array_cnt < listLength) {
		    				tmp.append(",");
			    			tmp.append(vecHeartRate.get(array_cnt));
		    			} else {
		    				tmp.append(",");
			    			tmp.append("-1");
		    			}
		    		}
	    			array_cnt++;
		    	}
		    }
		    
		    Log.d("Service", TAG + ": heartRateValueArray=" + tmp);
		    
		    if(isInThreeMonths(utc)) {
		    	String saveDate = simpf.format(c.getTime());
		    	// The record is keyed by the date part of the first sample's time.
		    	dbHelper.addOrUpdateHeartRateRecordTemp(new HeartRateRecord(autoId, hrDate.split(" ")[0], tmp.toString(), 0, 1, saveDate));
		    }
		    
	    	// Number of slots left in the first day; it is also the index of the first sample that
	    	// belongs to the next day.
	    	int arrayFirst = (24*12) - arrayIndex;
	    	
	    	// samples that run past midnight go into the next day's record
	    	if(arrayFirst<listLength) {
	    		// Time of the first spilled sample, which falls in the next day's slot 0. Starting
	    		// at 23:50 (arrayIndex 286) with five samples gives arrayFirst 2, so samples 2–4
	    		// fill the next day's slots 0–2.
	    		long nextUtc = utc + (arrayFirst*300);
	        	String nextHrDate = simpf.format(new Date(nextUtc*1000));
	        	Log.d("Service", TAG + ": Next HR UTC:" + nextUtc + " to Local Time:" + nextHrDate);
	        	
	        	tmp = new StringBuilder();
	        	Log.d("Service", TAG + ": arrayIndex=" + arrayIndex + " listLength=" + listLength);
	        	for(int k=0; k<(24*12);k++) {
	        		if(tmp.length() == 0) {
	        			// The arrayFirst<listLength guard above ensures this first read is within
	        			// the list.
	        			tmp.append(vecHeartRate.get(arrayFirst));		
	        		} else {
		    			if(arrayFirst <  listLength) {
		    				tmp.append(",");
			    			tmp.append(vecHeartRate.get(arrayFirst));
		    			} else {
		    				tmp.append(",");
			    			tmp.append("-1");
		    			}
		    		}
	        		arrayFirst++;
	        	}
	        	
	        	Log.d("Service", TAG + ": Next heartRateValueArray=" + tmp);
	        	
	        	if(isInThreeMonths(utc)) {
	        		String saveDate = simpf.format(c.getTime());
	        		dbHelper.addOrUpdateHeartRateRecordTemp(new HeartRateRecord(autoId, nextHrDate.split(" ")[0], tmp.toString(), 0, 1, saveDate));
	        	}
	    	}
    	
    	} else {
    		Log.d("Service", TAG + ": HR UTC = 0");
    	}
    }
}
