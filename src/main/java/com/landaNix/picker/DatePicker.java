/*
 * Lets the user pick a date from a start date onward with three linked wheels for year, month and
 * day. onCreate fills label arrays from string resources, builds 100 year labels from the start
 * year and wires the year and month wheels so that a change rebuilds the lists below them.
 * updateYear rebuilds the month list, dropping months before the start month in the first year,
 * and then calls updateMonth. updateMonth rebuilds the day list for the month's length and leap
 * years, and in the start month it drops days before the start day. The fields strNowMonth and
 * strNowDay hold the lists currently given to the month and day wheels, and getDate reads the
 * selection back as yyyy/MM/dd.
 */
package com.landaNix.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.landaNix.adapters.AbstractWheelTextAdapter;
import com.landaNix.adapters.ArrayWheelAdapter;
import com.landaNix.util.OnWheelScrollListener;
import com.landaNix.util.WheelView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.com.lanleto.R;

public class DatePicker extends RelativeLayout {
	private final Context context;
	
	/**
	 * Expected as yyyy/MM/dd; year, month and day are split out on '/' in several places, so other
	 * formats make parseInt or array indexing throw.
	 */
	private final String strStartDate;

	//The flag set when middle WheelView scrolling.
	private boolean scrolling = false;
	
	/**
	 * Day and month labels are read by their first two characters in updateMonth and getDate, so
	 * each resource string must begin with a two-digit number.
	 */
	private final int[] dateR={R.string.day1,R.string.day2,R.string.day3,R.string.day4,R.string.day5,
            						R.string.day6,R.string.day7,R.string.day8,R.string.day9,R.string.day10,
            						R.string.day11,R.string.day12,R.string.day13,R.string.day14,R.string.day15,
            						R.string.day16,R.string.day17,R.string.day18,R.string.day19,R.string.day20,
            						R.string.day21,R.string.day22,R.string.day23,R.string.day24,R.string.day25,
            						R.string.day26,R.string.day27,R.string.day28,R.string.day29,R.string.day30,
            						R.string.day31};
	
	private final int[] monthR={R.string.month1,R.string.month2,R.string.month3,R.string.month4,R.string.month5,
								R.string.month6,R.string.month7,R.string.month8,R.string.month9,R.string.month10,
								R.string.month11,R.string.month12};
	
	/**
	 * The full month list; strNowMonth is either this array or a trimmed copy of it.
	 */
	private final String[] strMonth = new String[12];
	/**
	 * Fixed day lists for 31-, 30-, 29- and 28-day months, each a prefix of the dateR labels;
	 * updateMonth points strNowDay at one of them or at a trimmed copy.
	 */
	private final String[] strDateTo31 = new String[31];
	private final String[] strDateTo30 = new String[30];
	private final String[] strDateTo29 = new String[29];
	private final String[] strDateTo28 = new String[28];
	private String[] strNowDay;
	/**
	 * Index 0 is the start year and index 99 is 99 years later; updateMonth and getDate take the
	 * first four characters of a label as the year.
	 */
	private final String[] strYear = new String[100];	
	private String[] strNowMonth;

    /**
     * Optional date to preselect, in yyyy/MM/dd form; null selects the start date.
     */
    private String strTargetDate = null;

	/**
     * Construct
     */
    public DatePicker(Context context) {
        super(context);
        this.context=context;

        SimpleDateFormat nowDate = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        // Formatted with Locale.US so the start date keeps ASCII digits in yyyy/MM/dd form
        // whatever the device locale.
        strStartDate = nowDate.format(Calendar.getInstance().getTime());
        
        onCreate();
    }
    
	
    //{2012/01/01}
    public DatePicker(Context context,String strGivenDate){
    	super(context);
    	this.context=context;
    	this.strStartDate=strGivenDate;
    	
    	onCreate();
    }
    
    //{2012/01/01} : {2017/03/28}
    public DatePicker(Context context,String strGivenDate, String strTargetDate){
    	super(context);
    	this.context=context;
    	this.strStartDate=strGivenDate;
        this.strTargetDate = strTargetDate;
    	
    	onCreate();
    }
    
    private void onCreate(){ 	
    	//Set string.
		for(int iMonth = 0 ; iMonth < 12 ; iMonth ++){
			strMonth[iMonth] = getResources().getString(monthR[iMonth]);
		}
		for(int iDate = 0; iDate < 31 ;iDate++){
			strDateTo31[iDate] = getResources().getString(dateR[iDate]);
			
		}
		
		for(int iDate = 0; iDate < 30 ;iDate++){
			strDateTo30[iDate] = getResources().getString(dateR[iDate]);
		}
		
		for(int iDate = 0; iDate < 29 ;iDate++){
			strDateTo29[iDate] = getResources().getString(dateR[iDate]);
		}
		
		for(int iDate = 0; iDate < 28 ;iDate++){
			strDateTo28[iDate] = getResources().getString(dateR[iDate]);
		}
		
		// Starts from the full list so that updateYear can index strNowMonth with the wheel's
		// current item before anything is trimmed.
		strNowMonth = strMonth;
		
    	final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context. LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.wheel_datepicker, this, true);

        final String[] strTmp = strStartDate.split("/");

        for(int iYear = 0 ; iYear < 100 ; iYear++){
        	// Appends a suffix character to each year; parsing elsewhere uses only the first four
        	// characters, so years need four digits.
        	strYear[iYear] = (Integer.parseInt(strTmp[0])+iYear) + "年";
        }

        final WheelView wv_year = this.findViewById(R.id.wv_year);
        // Constructing YearAdapter first installs an ArrayWheelAdapter over strYear on this wheel,
        // and setViewAdapter then replaces it with the YearAdapter, which serves the same labels.
        wv_year.setViewAdapter(new DatePicker.YearAdapter(context));
        wv_year.setVisibleItems(5);
        // Changes that arrive during a drag are ignored. The flag is shared by both wheels, so the
        // lists are rebuilt once, when scrolling finishes.
        wv_year.addChangingListener((wheel, oldValue, newValue) -> {
            if(!scrolling){ 
                updateYear(newValue);
            } 
        });
        // On release, updateYear runs once with the final index and cascades to the month and day
        // lists.
        wv_year.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				
				updateYear(wv_year.getCurrentItem());
			}
		});
        WheelView wv_month = this.findViewById(R.id.wv_month);
        wv_month.setVisibleItems(5);
        wv_month.addChangingListener((wheel, oldValue, newValue) -> {
            if(!scrolling){
                updateMonth(newValue);
            }
        });
        wv_month.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}
			
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				
				updateMonth(wv_month.getCurrentItem());
			}
		});
        WheelView wv_day = this.findViewById(R.id.wv_day);
        wv_day.setVisibleItems(5);

        // Without a target the first year is selected, and updateYear cascades to the start month
        // and then, through updateMonth, to the start day at index 0.
        if(strTargetDate == null){
            wv_year.setCurrentItem(0);
            updateYear(0);
        }else {
            // Set current date.
            // If setting date can't use data, it is set current date
            // Input format is yyyy/MM/dd.
            // Get starting date.
            try{
                final String[] strStartDateSep = strStartDate.split("/");
                final String[] strTargetDateSep = strTargetDate.split("/");

                // Order matters here: each update call replaces the next wheel's adapter and
                // resets its selection, so the month is set only after updateYear and the day only
                // after updateMonth.
                final int iYearDiff = Integer.parseInt(strTargetDateSep[0]) - Integer.parseInt(strStartDateSep[0]);
                if(iYearDiff >= 0){
                    wv_year.setCurrentItem(iYearDiff);
                    updateYear(iYearDiff);
                    if(iYearDiff > 0){
                        // In a later year all 12 months and all days are listed, so month N is
                        // index N-1 and day D is index D-1. With start 2012/01/01 and target
                        // 2017/03/28 this gives year index 5, month index 2 and day index 27.
                        wv_month.setCurrentItem(Integer.parseInt(strTargetDateSep[1]) - 1);
                        updateMonth(wv_month.getCurrentItem());

                        wv_day.setCurrentItem(Integer.parseInt(strTargetDateSep[2]) - 1);
                    }else {
                        // In the start year the month list begins at the start month, so the index
                        // is the month difference. With start 2012/04/15 and target 2012/06/10 the
                        // month index is 2, and because June is not trimmed the day index is 9.
                        final int iMonthDiff = Integer.parseInt(strTargetDateSep[1]) - Integer.parseInt(strStartDateSep[1]);
                        if(iMonthDiff >= 0){
                            wv_month.setCurrentItem(Integer.parseInt(strTargetDateSep[1]) - Integer.parseInt(strStartDateSep[1]));
                            updateMonth(wv_month.getCurrentItem());

                            if(iMonthDiff > 0){
                                wv_day.setCurrentItem(Integer.parseInt(strTargetDateSep[2]) - 1);
                            }else {
                                // In the start month the day list begins at the start day, so a
                                // target of 2012/04/20 gives index 5. A target day before the
                                // start day keeps whatever day updateMonth selected.
                                final int iDayDiff = Integer.parseInt(strTargetDateSep[2]) - Integer.parseInt(strStartDateSep[2]);
                                if(iDayDiff >= 0){
                                    wv_day.setCurrentItem(iDayDiff);
                                }
                            }
                        }
                    }
                }else{
                    // A target year before the start year selects the first year and the start
                    // date; the catch below does the same for any exception.
                    wv_year.setCurrentItem(0);
                    updateYear(0);
                }
            }catch (Exception ex){
                wv_year.setCurrentItem(0);
                updateYear(0);
            }

        }
    }

    
    /**
     * Rebuilds the month list for year index iNowIdx and keeps the same month label selected if it
     * still appears. For start 2012/04/15, index 0 gives iSkipMonth 3 and iCntMonth 9, so the list
     * runs from April to December.
     */
    private void updateYear(int iNowIdx){
    	WheelView wv_month = this.findViewById(R.id.wv_month);
    	
    	int iSkipMonth,iCntMonth;

    	//First item.
    	if(iNowIdx==0){
    		//Separation date.
    		String[] strTmp = strStartDate.split("/");
    		int month = Integer.parseInt(strTmp[1]);
    		
    		iSkipMonth = (month-1);	//remove month will show "1" .
    		iCntMonth  = (12-month+1);//the unit is "month";
    	}else{
    		iSkipMonth = 0;
    		iCntMonth  = 12;
    	}
    	
        // The previous item.
        int iCurrentItem = wv_month.getCurrentItem();
        // Read before strNowMonth is replaced, because iCurrentItem indexes the list the wheel is
        // still showing.
        String strSelectMonth = strNowMonth[iCurrentItem];
        strNowMonth = new String[iCntMonth];
        int iReplaceItem = 0;
        for(int iMon = 0 ; iMon < 12 ; iMon++)
        {
            if(strSelectMonth.equals(strMonth[iMon]))
            {
                // With 12 months the index stays the same; otherwise it shifts down by the skipped
                // count, so June (5) becomes 2, and a hidden month drops to 0.
                iReplaceItem = (iCntMonth==12)?iMon:(iMon<iSkipMonth)?0:(iMon-iSkipMonth);
            }

            if(iMon >= iSkipMonth){
                strNowMonth[iMon-iSkipMonth] = strMonth[iMon];
            }
        }

        ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(context, strNowMonth);
        arrayWheelAdapter.setTextSize(20);
        wv_month.setViewAdapter(arrayWheelAdapter);
        wv_month.setCurrentItem(iReplaceItem);
        
        // from 31 to 30
        updateMonth(wv_month.getCurrentItem());
    }

    /**
     * Rebuilds the day list for month index iNowMonth of the current month list and the selected
     * year, then tries to keep the previous day label. iItem and strBeforeDay must be captured
     * while strNowDay is still the old list.
     */
    private void updateMonth(int iNowMonth){
    	WheelView wv_year = this.findViewById(R.id.wv_year);
    	WheelView wv_day = this.findViewById(R.id.wv_day);
    	
    	//Get current item.
    	final int iItem = wv_day.getCurrentItem();
        final String[] strBeforeDay = strNowDay;
    	
    	//What year at this time.
    	int iCurrentYear = wv_year.getCurrentItem();
    	String strWholeYear = strYear[iCurrentYear];
    	// The first four characters of the year label give the calendar year used by the February
    	// check below.
    	int iYear = Integer.parseInt(strWholeYear.substring(0,4));
    	
    	//What month at this time.
    	int iRealMonth = 0;
    	// Maps an index in a possibly trimmed month list back to 0..11 by matching labels; in an
    	// April-start list, index 0 gives 3.
    	for(int i=0;i<12;i++)
    	{
    		if(strMonth[i].equals(strNowMonth[iNowMonth]))
    		{
    			iRealMonth = i;
    		}
    	}
    	
    	//Check whether need to reduce date for the first time to open.
    	if(iCurrentYear==0&&iNowMonth==0){
    		//Some month that the date can be fixed in 30 days.
    		String[] strYearTo = null;
                    	
	        //if is the big month.
	        if(isBigMonth(iRealMonth)){
	           strYearTo = strDateTo31;
	        }else if(isSmallMonth(iRealMonth)){
	        	strYearTo = strDateTo30;
	        }
	        //is not the big month.
	        else
	        {
	            //if is a leap year.
	            if(iRealMonth==1){
	            	// February gets 29 days when the year minus 2012 is divisible by 4, e.g. 2016
	            	// gives 4, unless it is a century year not divisible by 400. Java's % also yields 0 for -4.
	            	iYear-=2012;	//Now from 2012.
	                if(iYear % 4==0 && ((iYear+2012) % 100!=0 || (iYear+2012) % 400==0)){
	                	strYearTo = strDateTo29;
	                }
	                //normal year
	                else{
	                	strYearTo = strDateTo28;
	                }
	            }else{
	            	strYearTo = strDateTo28;
	            }
	        }
	        
	        //Get date.
	        int iDate = Integer.parseInt(strStartDate.split("/")[2]);
	        
	        //Some keeps, redefine the strDateX content; and will used continues.
	        strNowDay = new String[strYearTo.length-iDate+1];
	        // Only in the start month of the start year: days before the start day are dropped, so
	        // a 31-day month with start day 15 gives 17 entries, 15 through 31.
	        int iSet = 0;

	        for(String strDay : strYearTo){
	        	// Compares the two-digit numeric prefix of each label with the start day.
	        	if(Integer.parseInt(strDay.substring(0,2))>=iDate){
	        		strNowDay[iSet] = strDay;
	        		iSet++;
	        	}
	        }
    	}
    	
    	else
    	{
    		//if is the big month.
            if(isBigMonth(iRealMonth))
            {
               // Months other than the start month share the fixed arrays by reference instead of
               // copying them.
               strNowDay = strDateTo31;
            }
            else if(isSmallMonth(iRealMonth))
            {
                strNowDay = strDateTo30;
            }
            //not the big month.

            else
            {
                //if is the leap year.
                if(iRealMonth==1)
                {
                	iYear-=2012; //To match the iYear % 4.
                    if(iYear % 4 ==0 && ((iYear+2012) % 100!=0 || (iYear+2012) % 400==0))
                    {
                        strNowDay = strDateTo29;
                    }
                    else
                    {
                        strNowDay = strDateTo28;
                    }
                }
                //if is not the leap year.
                else
                {
                    strNowDay = strDateTo28;
                }
            }
    	}

        // The adapter is replaced before the selection is restored, so setCurrentItem indexes the
        // new list.
        ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(context, strNowDay);
        arrayWheelAdapter.setTextSize(20);
        wv_day.setViewAdapter(arrayWheelAdapter);
        
        //To avoid sub array, use try catch.
        try
        {   
        	// There is becasue there was no value in the first time.
        	if(strBeforeDay != null)
        	{	
        		//It is the previous date.
        		String strCurDay = strBeforeDay[iItem];
                //There is the previous setting date, replace start point.
            	int iReplacePos = 0;
                // Looks for the old day label in the new list. If it is absent, for example 31
                // after switching to a 30-day month, iReplacePos stays 0 and the first day is
                // chosen. An iItem past the end of the old list throws and also lands on 0.
                for( int iTime = 0; iTime < strNowDay.length; iTime++){
                	if(strNowDay[iTime].equals(strCurDay)){
                		iReplacePos = iTime;
                	}
                }
                // Replace current value.
                wv_day.setCurrentItem(iReplacePos);
        	}
        	else
        	{
        		//First time to open, select the first day.
        		wv_day.setCurrentItem(0);
        	}
        }catch(Exception ex){
            wv_day.setCurrentItem(0);
        }
    }

    /**
     * Joins the first four characters of the year label with the first two of the month and day
     * labels; year index 5 from 2012, March and day 28 give 2017/03/28.
     */
    public String getDate(){
        final WheelView wv_year = this.findViewById(R.id.wv_year);
        final WheelView wv_month = this.findViewById(R.id.wv_month);
        final WheelView wv_day = this.findViewById(R.id.wv_day);

        return this.strYear[wv_year.getCurrentItem()].substring(0,4)
                +"/"+this.strNowMonth[wv_month.getCurrentItem()].substring(0,2)
                +"/"+this.strNowDay[wv_day.getCurrentItem()].substring(0,2);
    }

    /**
     * Determine whether have 31days.
     */
    private boolean isBigMonth(int iRealMonth){
        // Month indexes are zero-based, with 0 for January and 11 for December.
        return  iRealMonth == 0 ||
                iRealMonth == 2 ||
                iRealMonth == 4 ||
                iRealMonth == 6 ||
                iRealMonth == 7 ||
                iRealMonth == 9 ||
                iRealMonth == 11;
    }

    /**
     * Determine whether have 30days.
     */
    private boolean isSmallMonth(int iRealMonth){
        // Index 1 (February) is in neither list and is handled by the leap-year branch in
        // updateMonth.
        return  iRealMonth == 3 ||
                iRealMonth == 5 ||
                iRealMonth == 8 ||
                iRealMonth == 10;
    }

	/**
     * Adapter for class of year.
     */
	private class YearAdapter extends AbstractWheelTextAdapter {
		/**
         * Constructor
         */
		protected YearAdapter(Context context){
			// Runs inside onCreate after inflation, so findViewById reaches the outer layout's
			// year wheel.
			super(context);

            ArrayWheelAdapter<String> arrayWheelAdapter = new ArrayWheelAdapter<>(context, strYear);
            WheelView wv_year = findViewById(R.id.wv_year);

			//How to show text.
            arrayWheelAdapter.setTextSize(20);
            wv_year.setViewAdapter(arrayWheelAdapter);
		}

		@Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            // Have 100 years.
            return strYear.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return strYear[index];
        }
	}
}
