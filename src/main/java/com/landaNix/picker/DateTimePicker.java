/*
 * Lets the user pick a day within a recent window, plus an hour and a minute, on three wheels. The
 * day wheel lists iItemCnt past days followed by today, and DayArrayAdapter labels them from a
 * base Calendar captured at creation. The hour wheel lists 00 to 23 and the minute wheel steps by
 * iMinInterval, and both wrap around. getDateTime turns the three indexes back into a yyyy/MM/dd
 * HH:mm string using that base date, and setDateTime does the reverse from such a string.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.adapters.NumericWheelAdapter;
import com.landaNix.util.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.lanleto.R;

public class DateTimePicker extends RelativeLayout {
	
    //Number of past days selectable before today.
    private final int iItemCnt;
    
    private final Context context;
    
    /**
     * The minute wheel's index times this value gives the minute. It must be positive, because it
     * divides the current minute and the adapter's range.
     */
    private final int iMinInterval;
    
    // Base date that the day wheel labels were built from.
    private Calendar dayBaseCalendar;
    
    public DateTimePicker(Context context){
    	super(context);
    	
    	this.context = context;
    	
    	// The defaults offer yesterday and today with one-minute steps.
    	iItemCnt = 1;
    	
    	iMinInterval = 1;
    	
        onCreate();
    }
    
    public DateTimePicker(Context context, int iItemCnt, int iMinInterval){
    	super(context);
    	
    	this.context = context;
    	
    	this.iItemCnt = iItemCnt;
    	
    	this.iMinInterval = iMinInterval;
    	
        onCreate();
    }

    private void onCreate(){

    	//Initial
    	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context. LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wheel_datetimepicker, this, true);
        
        WheelView hours = findViewById(R.id.hour);
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(context, 0, 23, 1, "%02d");
        numericWheelAdapter1.setItemResource(R.layout.wheel_text_item);
        numericWheelAdapter1.setItemTextResource(R.id.text);
        hours.setViewAdapter(numericWheelAdapter1);
        hours.setCyclic(true);

        WheelView mins = findViewById(R.id.mins);
        // With a step of 5 the adapter has 59/5+1 = 12 entries, 00 to 55.
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(context, 0, 59, iMinInterval, "%02d");
        numericWheelAdapter2.setItemResource(R.layout.wheel_text_item);
        numericWheelAdapter2.setItemTextResource(R.id.text);
        mins.setViewAdapter(numericWheelAdapter2);
        mins.setCyclic(true);
       
     
        Calendar calendar = Calendar.getInstance();
        
        hours.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
        // Rounds the current minute down to a step: minute 37 with step 5 gives index 7, shown as
        // 35.
        mins.setCurrentItem((int)(calendar.get(Calendar.MINUTE)/iMinInterval));
        
        WheelView day = findViewById(R.id.day);
        // The same Calendar is the base for the labels and for getDateTime; both clone it before
        // adding days, so it stays at the creation time.
        dayBaseCalendar = calendar;
        day.setViewAdapter(new DateTimePicker.DayArrayAdapter(context, calendar));
        // Index iItemCnt is today, so the wheel opens on today.
        day.setCurrentItem(iItemCnt);
    }
    
    public String getDateTime(){
    	final WheelView hour = findViewById(R.id.hour);
    	final WheelView min  = findViewById(R.id.mins);
    	final WheelView day  = findViewById(R.id.day);

    	final int iHour = hour.getCurrentItem();
    	final int iMin  = iMinInterval*min.getCurrentItem();
    	final int iDay  = day.getCurrentItem();

    	Calendar calendar = (Calendar)dayBaseCalendar.clone();
    	// Index iItemCnt maps to today, so iItemCnt 7 and index 5 give two days ago. Uses the
    	// same base date as the day wheel labels.
    	calendar.add(Calendar.DATE, iDay - iItemCnt);
    	
    	// Hours and minutes are zero-padded with Locale.US: hour index 9 and minute index 7 with
    	// step 5 give 09:35.
    	return (new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(calendar.getTime())
    			+" "+String.format(Locale.US, "%02d",iHour)
    			+":"+String.format(Locale.US, "%02d",iMin));
    }
    
    public void setDateTime(String strGivenDate) {
    	try{
    		//Example: 2016/01/01 17:00
        	
    		final String strInTime = strGivenDate.split(" ")[1];
    		// Expects a date and a time separated by one space; a missing part throws and is
    		// caught below.
    		final String strInDate = strGivenDate.split(" ")[0];
    		
    		//Set hour and min.
    		final WheelView hour = findViewById(R.id.hour);
	    	final WheelView min  = findViewById(R.id.mins);
	    	final int iHour = Integer.parseInt(strInTime.split(":")[0]);
	    	hour.setCurrentItem(iHour);
	    	// Minutes that are not on a step round down, so 17:08 with step 5 selects index 1,
	    	// shown as 05.
	    	final int iMin  = Integer.parseInt(strInTime.split(":")[1]);
	    	// Changing min item index.
	    	min.setCurrentItem((int)(iMin/iMinInterval));
	    	
	    	//Set date.
    		SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    		
    		Date date = simpleDate.parse(strInDate);
    		// Formatting today and parsing it back drops the time of day, so both dates are at
    		// midnight.
    		Date curDate = simpleDate.parse(simpleDate.format(Calendar.getInstance().getTime()));
    		int iDay = 0;
    		
    		if(curDate != null && date != null){
                // Divides the millisecond gap by 86,400,000 and rounds, so a daylight-saving hour
                // does not change the day count. A date two days before today gives 2 and selects
                // index iItemCnt - 2. The gap is measured from today's date at call time, while
                // the labels use the creation-time base.
                float dbDay = (curDate.getTime() - date.getTime())/8.64E07F;
			    iDay = Math.round(dbDay);
    		
    		    final WheelView day  = findViewById(R.id.day);
    		    day.setCurrentItem(iItemCnt - iDay);
    		}
    		
    	}catch(Exception e){
    		// Failures are only printed; the hour and minute may already have changed by the time
    		// the date fails to parse.
    		e.printStackTrace();
    	}

    }
       
    //Index iItemCnt is today; a smaller index i means (iItemCnt - i) days ago.
    private class DayArrayAdapter extends AbstractWheelTextAdapter {
		
		/**
		 * Copied from the outer iItemCnt when the adapter is built.
		 */
		private final int daysCount = iItemCnt;
        private final Calendar calendar;

		/**
         * Constructor.
         */
		protected DayArrayAdapter(Context context, Calendar calendar) {
            // Rows use the datetimepick_day layout; the month-day TextView is filled in getItem
            // rather than through getItemText.
            super(context, R.layout.datetimepick_day, 0);
            this.calendar = calendar;
            setItemTextResource(R.id.time2_monthday);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Offset in days from today.
        	int iDiff = index - daysCount;
            // Cloned so that add does not move the shared base calendar.
            Calendar newCalendar = (Calendar)calendar.clone();
            newCalendar.add(Calendar.DATE, iDiff);

            View view =super.getItem(index, cachedView, parent);
            
            //Get now weekday text view.
            TextView weekday = view.findViewById(R.id.time2_weekday);
            
            // Today shows no weekday, only the Today label set below.
            if(iDiff == 0){
            	weekday.setText("");
            }
            else
            {
            	// Maps the Calendar weekday constant to a string resource, from day1_of_week for
            	// Monday to day7_of_week for Sunday.
            	switch (newCalendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                	weekday.setText(getResources().getString(R.string.day1_of_week));
                    break;
                case Calendar.TUESDAY:
                	weekday.setText(getResources().getString(R.string.day2_of_week));
                    break;
                case Calendar.WEDNESDAY:
                	weekday.setText(getResources().getString(R.string.day3_of_week));
                    break;
                case Calendar.THURSDAY:
                	weekday.setText(getResources().getString(R.string.day4_of_week));
                    break;
                case Calendar.FRIDAY:
                	weekday.setText(getResources().getString(R.string.day5_of_week));
                    break;
                case Calendar.SATURDAY:
                	weekday.setText(getResources().getString(R.string.day6_of_week));
                    break;
                case Calendar.SUNDAY:
                	weekday.setText(getResources().getString(R.string.day7_of_week));
                    break;
                }
        	}
            
            //Get date text view.
            TextView monthday = view.findViewById(R.id.time2_monthday);
            
            if(iDiff == 0){
            	monthday.setText("     Today");
            	monthday.setTextColor(0xFF0000F0);
            }else{
            	monthday.setText((new SimpleDateFormat("MM/dd", Locale.US)).format(newCalendar.getTime()));
            	monthday.setTextColor(0xFF111111);
            }

            return view;
        }

        @Override
        public int getItemsCount() {
            return daysCount + 1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Blank, because getItem overwrites the month-day text after the base adapter fills
            // it.
            return "";
        }
	}
}
