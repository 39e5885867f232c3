/*
 * Shows one user's stored heart-rate readings as a day, week or month line chart in a WebView, and
 * keeps the local store in step with a server through three background services. Each redraw runs
 * loadChart: getStartEndDate turns the shared resultCalendar into a date range, and getLinesVales
 * reads that range from the database into axis labels, a comma-joined value list, axis bounds and
 * a title. drawChart then loads a local HTML page whose finish callback hands those fields to its
 * script. Both range steps move resultCalendar, so they must run in that order, and the navigation
 * buttons rely on where they leave it. On create, pending uploads go first; their result, or the
 * absence of any, leads to a record count, a confirm dialog and a download, whose success redraws
 * the newest chart and counts again.
 */
package tw.com.lanritro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.dao.WristbandDatabaseHelper;
import com.zendarel.service.DownLoadHeartRateRecordService;
import com.zendarel.service.HeartRateRecordCountService;
import com.zendarel.service.HeartRateRecordUploadService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;
import com.calrovia.ble.bean.LsDeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import tw.CalneZa.gsh420.NewCalneZaGSH420;
import tw.com.meldarix.wghserieslibrary.entity.HeartRateRecord;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.CalneZa.gsh417.NewCalneZaRecord;
import tw.com.lanleto.R;

public class Smart_band_heart_rate_chart extends MainActivity {

	private static final String TAG = Smart_band_heart_rate_chart.class.getSimpleName();
	/**
	 * Chart granularity; it decides both how getStartEndDate widens the date range and how
	 * getLinesVales groups readings into chart points.
	 */
	private enum ActionMode { DAY_MODE, WEEK_MODE, MONTH_MODE}; //定義前進後退的模式
	private ActionMode currentMode = ActionMode.DAY_MODE; //預設為每日模式
	private ProgressDialog progressDialog;
    private WebView myWebView;
	/**
	 * Date cursor shared by all chart steps. In week and month mode loadChart leaves it on the
	 * first day after the shown period, and the previous and next handlers build on that.
	 */
	private Calendar resultCalendar;
	private TextView dateTv;
	private Button leftBtn, rightBtn, btnDay, btnWeek, btnMonth;
	/**
	 * linesValue holds one entry per x-axis slot, either a number or the word null, so the chart
	 * script gets a gap wherever there is no reading.
	 */
	private String title, xLabel, yLabel, color, linesValue; //圖表名稱, X軸名稱,Y軸名稱 顏色,資料點, 
	/**
	 * Default y-axis bounds; getLinesVales resets them to these on every pass and only narrows
	 * them when the range has valid readings.
	 */
	private int maxValue = 180, minValue = 60;//maxValue with MinValue 範圍參數
	/**
	 * Quoted, comma-joined x-axis labels, cleared and refilled on each pass so that they always
	 * have as many entries as linesValue.
	 */
	private final StringBuilder xAxisName = new StringBuilder();
    /**
     * Set per mode: -60 in week mode and 0 otherwise, then passed to the chart script along with
     * the labels.
     */
    private int angle = 0; //文字角度
    private String strStartDate, strEndDate;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    private ProgressBar mProgressBar;
    /**
     * Created while the activity is built on the main thread, so the script call that refreshLine
     * posts runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    private Drawable selectDrawable, unselectDrawable;
    private int selectTextColor, unselectTextColor;

    private boolean appInBackground = false; //APP是否在背景中等待事件中
    /**
     * needShowingDownloadDialog keeps a count result that arrived while the screen was stopped, so
     * onResume can show it. isShowingDownloadDialog blocks repeated count requests and is cleared
     * only after a successful download.
     */
    private boolean needShowingDownloadDialog = false, isShowingDownloadDialog = false;
    private int downloadCount = 0; //心率記錄總筆數
    /**
     * Estimated download time in seconds, rounded when it is received from the count service.
     */
    private double downloadCast = 0; //下載資料需要的時間

    /**
     * Broadcast action for download results; registerReceivers uses this constant, while the other
     * two actions are written inline there.
     */
    public static final String DownLoadJsonHeartRateRecordService = "WowGoHealth_DOWN_LOAD_JSON_HEART_RATE_RECORD_SERVICE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The return value tells initTitleBarWithoutIcon whether the custom title feature was
        // granted; the request has to come before setContentView.
        boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.smart_band_heart_rate_chart);
		try {
            initTitleBarWithoutIcon(hasCustomTitle, getString(R.string.heart_rate));

            initSwitchBar();

            mProgressBar = findViewById(R.id.progressBar);
            dateTv = findViewById(R.id.textView_date);
            myWebView = findViewById(R.id.wvCalneZaChart);

            leftBtn = findViewById(R.id.button_left);
            // Swaps in the pressed image on touch down and restores it on touch up. Returning
            // false leaves the event unconsumed, so the button's normal click handling still runs.
            leftBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        leftBtn.setBackgroundResource(R.drawable.btn_previous_0);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        leftBtn.setBackgroundResource(R.drawable.btn_previous);

                    return false;
                }
            });
            rightBtn = findViewById(R.id.button_right);
            // Same pressed-image swap for the next button.
            rightBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN)
                        rightBtn.setBackgroundResource(R.drawable.btn_next_0);
                    if (event.getAction() == MotionEvent.ACTION_UP)
                        rightBtn.setBackgroundResource(R.drawable.btn_next);

                    return false;
                }
            });
            initProgressDialog();
            // Receivers are registered before any service is started here, so result broadcasts
            // from these services have a listener; onDestroy removes them.
            registerReceivers();
            // Sync only starts with a connection and when no upload is already running. Unsent
            // records are uploaded first and the upload receiver then triggers the count check;
            // otherwise the count check starts at once.
            if (commonfun.haveInternet(this)) {
                if (!HeartRateRecordUploadService.isUploading) {
                    if (dbHelper.getNotUploadHeartRateRecordByUserId(userinfo.getUserId()).length != 0) {
                        //如果有未上傳的心率紀錄
                        uploadJsonHeartRateRecordService();
                    } else {
                        //判斷有無未下載的心率紀錄
                        checkNotDownLoadHeartRateData();
                    }
                }
            }
            // The first chart is today's day view, matching the initial DAY_MODE.
            resultCalendar = Calendar.getInstance();
            loadChart();
        } catch (Exception e) {
            commonfun.sendErrLog(e, this, "Smart_band_heart_rate_chart onCreate Exception");
        }
	}

    /**
     * Colors the mode switch from the theme, falling back to app colors, and marks the day button
     * as selected to match the initial mode.
     */
    private void initSwitchBar() {
        CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();
        int bgColor = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
        findViewById(R.id.llButtonGroups).setBackground(commonfun.getRectDrawable(getResources(), bgColor, 1, 100, false));

        selectDrawable = commonfun.getRectDrawable(getResources(), bgColor, 0, 100, true);
        selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
        unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
        unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);

        btnDay = findViewById(R.id.btnDayMode);

        btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek = findViewById(R.id.btnWeekMode);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);

        btnMonth = findViewById(R.id.btnMonthMode);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
    }
	
	/**
	 * Redraws the chart for currentMode around resultCalendar. The range has to be computed before
	 * the values, because getLinesVales reads strStartDate and strEndDate and, in week mode,
	 * undoes the calendar shift made by getStartEndDate.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadChart(){

		getStartEndDate(currentMode);
		getLinesVales(currentMode);

		if (linesValue.length()==0){
			myWebView.loadUrl("about:blank");
		}
		else {
			drawChart();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		}//end if		
	}//end loadChart
	
    /**
     * Sets strStartDate and strEndDate from resultCalendar, and sets the date text for day and
     * month. Week and month move the calendar to the period's last day. For example, a month view
     * started on the first moves forward one month and back one day, landing on the month's last
     * day, which getLinesVales then uses to size the month.
     */
    private void getStartEndDate(ActionMode actionMode){

		switch(actionMode){
    		case DAY_MODE:	
    			strStartDate = dateFormat.format(resultCalendar.getTime());
    			strEndDate = dateFormat.format(resultCalendar.getTime());
    	    	dateTv.setText(strStartDate);
                break;
    		// The week date text is set later by getLinesVales, after it rewinds the calendar to
    		// the first day.
    		case WEEK_MODE: 
    			//set strStartDate
    			strStartDate = dateFormat.format(resultCalendar.getTime());
    			//set strEndDate	
    			resultCalendar.add(Calendar.WEEK_OF_YEAR, 1);
    	    	resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
    	    	strEndDate = dateFormat.format(resultCalendar.getTime());
 	           break;
    		case MONTH_MODE:
    			//set strStartDate
    			strStartDate = dateFormat.format(resultCalendar.getTime());	
    			//set strEndDate
    			resultCalendar.add(Calendar.MONTH, 1);
    			resultCalendar.add(Calendar.DAY_OF_YEAR, -1);
    			strEndDate = dateFormat.format(resultCalendar.getTime());
    			// strStartDate is in yyyy/MM/dd form, so its first two parts give the year and
    			// month for the heading.
    			String[] strArray = strStartDate.split("/");
    	    	dateTv.setText(strArray[0] + "-" + strArray[1] + getResources().getString(R.string.month));
    	    default: 
    			break;
    	}//end switch
    	
		Log.d(TAG,"strStartDate="+strStartDate+" strEndDate="+strEndDate);
		
	}//end getStartEndDate
    
    /**
     * Loads the user's records between strStartDate and strEndDate and fills xAxisName,
     * linesValue, title, axis bounds, axis names and angle for the given mode. A reading of 0 or
     * -1 counts as no reading throughout: it becomes null in the day chart and is left out of sums
     * and counts in the week and month averages.
     */
    private void getLinesVales(ActionMode actionMode){
    	int i, len, value, heartRate, daySum, allValue = 0, max=0, min=0;
    	float avgFloat = 0;
    	boolean isFoundDate;
    	String[] valueList;
    	title = ""; 
    	linesValue = "";
    	maxValue = 180; 
    	minValue = 60;
    	// Cleared on each pass because xAxisName is a field reused across redraws; color is
    	// pre-quoted for the script call.
    	xAxisName.setLength(0);
    	color = "'#4291F1'";
		//可以依照每個人心率的資料，調整這裡的maxValue, minValue參數，以達到較佳的視覺效果!
		
    	StringBuilder builder = new StringBuilder();
        int iUserId = userinfo.getUserId();
        String strDate = "";

        // One query covers the whole range; day mode then reads only the first record returned.
        HeartRateRecord[] records = dbHelper.getHeartRateDataInTimeIntervalByUserId(iUserId, strStartDate, strEndDate);
        
        switch(actionMode){
        	case DAY_MODE:
                angle = 0;
                xLabel = getResources().getString(R.string.hour_label);
                yLabel = getResources().getString(R.string.heart_rate);
        		value = 0;
        		allValue = 0;
        		max = 0; 
        		min = 0;
        		
        		// Slot i maps to hour i/12. A label is written every 36 slots, that is every three
        		// hours (0, 3, ... 21), and blank labels elsewhere keep both lists at 288 entries.
        		for (i=0; i<24*12; i++){//一天分為24小時，再將每小時分為12組
    				if (i % 36 == 0){
    					xAxisName.append("'").append(i / 12).append("'").append(","); 
    				} else{
    					xAxisName.append("' '").append(","); //顯示空字串
    				}//end if
                    if(records.length > 0) {
                        if (!records[0].getHeartRateValueArray().equals("")) {
                            // The value array is comma separated and positional: index i is slot
                            // i, and slots past its end are drawn as null.
                            valueList = records[0].getHeartRateValueArray().split(",");
                            if (valueList.length > i) {
                                if ((Integer.parseInt(valueList[i]) != 0) && (Integer.parseInt(valueList[i]) != -1)) {
                                    builder.append(valueList[i]).append(",");
                                    value++;
                                    allValue += Integer.parseInt(valueList[i]);
                                    // The first valid reading seeds max and min, so the initial 0
                                    // never ends up as the minimum.
                                    if (value == 1) {
                                        max = Integer.parseInt(valueList[i]);
                                        min = Integer.parseInt(valueList[i]);
                                    } else {
                                        if (Integer.parseInt(valueList[i]) > max) {
                                            max = Integer.parseInt(valueList[i]);
                                        }
                                        if (Integer.parseInt(valueList[i]) < min) {
                                            min = Integer.parseInt(valueList[i]);
                                        }
                                    }
                                } else {
                                    builder.append("null,");
                                }
                            } else {
                                builder.append("null,");
                            }
                        } else {
                            builder.append("null,");
                        }
                    } else {
                        builder.append("null,");
                    }
        		}//end for
        		// Drops the trailing comma left by the loop.
        		if (xAxisName.length()>1)xAxisName.deleteCharAt(xAxisName.length()-1);
        		if (builder.length()>1)linesValue = builder.substring(0, builder.length()-1);
        		
        		// allValue > 0 implies value > 0, so the average never divides by zero.
        		if ((records.length > 0) && (allValue>0)){

        			title = getResources().getString(R.string.heart_rate_average)+"="+Math.round((float)allValue / (float)value)+", "+
        					getResources().getString(R.string.heart_rate_maxmum)+"="+max+", "+getResources().getString(R.string.heart_rate_minimum)+"="+min;
        			// The axis bounds leave about ten percent of margin below and above, and the
        			// span is cut down to a multiple of five. For min 62 and max 140: minValue =
        			// (int)55.8 = 55, (int)(1.1*140) = 154, (154 - 55)/5*5 = 95, so maxValue =
        			// 150.
        			minValue = (int)(0.9 * min);
        			maxValue = minValue + ((int)(1.1 * max) - minValue)/5*5;
        			
        		}//end if
        		
        		Log.d(TAG,"DAY_MODE linesValue="+linesValue+"\nxAxisName="+xAxisName.toString());
        		
        		break;	
        	case WEEK_MODE: 
                angle = -60; //一周資料顯示請改此參數
                xLabel = getResources().getString(R.string.date);
                yLabel = getResources().getString(R.string.heart_rate);
        		value = 0;
        		allValue = 0;
        		max = 0; 
        		min = 0;
        	
        		// getStartEndDate left the calendar on the week's last day, so one week back plus
        		// one day returns it to the first day, which is shown next to strEndDate.
        		resultCalendar.add(Calendar.WEEK_OF_YEAR, -1); //往前回推一周，才是正確的起始日期
        		resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
        		strDate = dateFormat.format(resultCalendar.getTime());
        		strDate += "~"+strEndDate;
        		dateTv.setText(strDate);
        		String checkDate;
        		// Walks the seven days from the first day. After the loop the calendar sits on the
        		// first day of the following week, which onClickBtnLast and onClickBtnNext depend
        		// on.
        		for (int j=0; j<7; j++){
        			checkDate = dateFormat.format(resultCalendar.getTime());
       			 	Log.d(TAG,"checkDate="+checkDate);
        			// Labels are MM/dd, taken from the formatted date.
        			xAxisName.append("'").append(checkDate.split("/")[1]).append("/").append(checkDate.split("/")[2]).append("'").append(",");         			            
        			
        			len = records.length;
        			
        			isFoundDate = false;	
        			// Records are matched by comparing their date text with checkDate in
        			// yyyy/MM/dd form. The first matching record with a non-empty array is used
        			// and the break ends the search; a match with an empty array is skipped, so a
        			// later record for the same day can still match.
        			for (i=0; i<len; i++){
        				if (records[i].getHeartRateDate().equals(checkDate)){
	        				if (!records[i].getHeartRateValueArray().equals("")){
	        					isFoundDate = true;
	        					valueList = records[i].getHeartRateValueArray().split(",");
	        					Log.d(TAG, "value.length="+valueList.length);
	        					heartRate = 0;
	        					daySum = 0;
	        					
	        					// Daily average over valid readings only: empty entries from the
	        					// split, 0 and -1 are skipped. For readings 70, 0, 80, -1 and 75
	        					// the day gets 225 / 3 = 75.
	        					for (int k=0; k<valueList.length; k++){
	        						if (!valueList[k].equals("")){
	                					if ((Integer.parseInt(valueList[k])!= 0) && (Integer.parseInt(valueList[k])!=-1)){
	                						heartRate++;
	                						daySum = daySum + Integer.parseInt(valueList[k]);
	                					}
	        						}
	        					}//end for
	        					// A day whose readings are all invalid still counts as found but
	        					// contributes null, so each day adds exactly one entry either way.
	        					if (daySum > 0){
	        						value++;
	        						avgFloat = (float)daySum / (float)heartRate;
	        						builder.append(Math.round(avgFloat)).append(",");
                                    // The overall average is taken over the rounded daily averages
                                    // rather than raw readings, and max and min are daily averages
                                    // too.
                                    allValue += Math.round(avgFloat);
	        					    if (value==1){
                                        max = Math.round(avgFloat);
                                        min = Math.round(avgFloat);
	        					    }else if(value>=2){
	        					    	if (Math.round(avgFloat)>max){
	        					    		max = Math.round(avgFloat);
	        					    	}
	        					    	if (Math.round(avgFloat)<min){
	        					    		min = Math.round(avgFloat);
	        					    	}
	        					    }//end if
	        					}else{
	        						builder.append("null,");    											
	        					}//end if
	        					break;
	        				}//end if
	        			}//end if
	        			
	        		}//end for i
        			// No matching record with data for this day, so the slot stays null.
        			if (isFoundDate == false){
						builder.append("null,");    							
        			}//end if
        			
        			resultCalendar.add(Calendar.DAY_OF_YEAR, 1);            			        			

        		}//end for
        		if (xAxisName.length()>1)xAxisName.deleteCharAt(xAxisName.length()-1);
        		if (builder.length()>1)linesValue = builder.substring(0, builder.length()-1);
        		
        		// As in day mode, allValue > 0 means at least one day had readings, so value is
        		// non-zero in the division.
        		if ((records.length > 0) && (allValue>0)){
        			
        			title = getResources().getString(R.string.heart_rate_average)+"="+Math.round((float)allValue / (float)value)+", "+
        				getResources().getString(R.string.heart_rate_maxmum)+"="+max+", "+getResources().getString(R.string.heart_rate_minimum)+"="+min;
        			minValue = (int)(0.9 * min);
        			maxValue = minValue + ((int)(1.1 * max) - minValue)/5*5;
        			
        		}//end if
        		
        		Log.d(TAG,"WEEK_MODE xAxisName="+xAxisName.toString()+"\nlinesValue="+linesValue);
        		
	            break;
        	case MONTH_MODE:
                angle = 0; //一月資料顯示請改此參數
                xLabel = getResources().getString(R.string.date);
                yLabel = getResources().getString(R.string.heart_rate);
        		// maxDay is read while the calendar still sits on the last day of the shown month,
        		// where getStartEndDate left it, so it is that month's length.
        		int maxDay = resultCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        		int dayArray[] = new int[maxDay];
        		value = 0;
        		allValue = 0;
        		max = 0; 
        		min = 0;
        		
        		// Rewinds to the first day; after maxDay steps the calendar rests on the first day
        		// of the next month.
        		resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
        		for (int i1=0; i1<dayArray.length; i1++){
        			checkDate = dateFormat.format(resultCalendar.getTime());
        			Log.d(TAG, "checkDate="+checkDate);
        			// Day 1 and every fifth day get a label with the leading zero stripped, so 05
        			// becomes 5 while 10 stays as it is; other days get a blank label.
        			if (Integer.parseInt(checkDate.split("/")[2])%5==0){
        				xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");         			            
        			}else{
        				if (Integer.parseInt(checkDate.split("/")[2])==1){
        					xAxisName.append("'").append(checkDate.split("/")[2].replaceAll("^0", "")).append("'").append(",");         			            
        				}else{
        					xAxisName.append("' '").append(",");
        				}//end if
        			}//end if
        			        			          			
        			isFoundDate = false;
        			// Same per-day matching and averaging as in week mode.
        			for (int i2=0; i2<records.length; i2++){
        				if (records[i2].getHeartRateDate().equals(checkDate)){//有這天的資料
        					if (!records[i2].getHeartRateValueArray().equals("")){
        						isFoundDate = true;
	        					heartRate = 0;
	        					daySum = 0;
	        					valueList = records[i2].getHeartRateValueArray().split(",");
	        					
	        					for (int k=0; k<valueList.length; k++){
	        						if (!valueList[k].equals("")){
		        						if ((Integer.parseInt(valueList[k])!= 0) && (Integer.parseInt(valueList[k])!=-1)){
		        							heartRate++;
		        							daySum = daySum + Integer.parseInt(valueList[k]);
		        						}
	        						}
	        					}//end for
	        					if (daySum > 0){
	        						value++;
	        						avgFloat = (float)daySum / (float)heartRate;
	        						builder.append(Math.round(avgFloat)).append(",");
			        					    allValue += Math.round(avgFloat);
			        					    if (value==1){
			        					    	max = Math.round(avgFloat);
			        					    	min = Math.round(avgFloat);
			        					    }else if(value>=2){
			        					    	if (Math.round(avgFloat)>max){
			        					    		max = Math.round(avgFloat);
			        					    	}
			        					    	if (Math.round(avgFloat)<min){
			        					    		min = Math.round(avgFloat);
			        					    	}
			        					    }//end if
	        					}else{
	        						builder.append("null,");    											
	        					}//end if
	    	        			break;
        					}//end if
        				}//end if
        			}//end for
        			if (isFoundDate == false){
        				builder.append("null,");
        			}//end if
	        		resultCalendar.add(Calendar.DAY_OF_YEAR, 1);
	        	}//end for
        		if (xAxisName.length()>1)xAxisName.deleteCharAt(xAxisName.length()-1);
        		if (builder.length()>1)linesValue = builder.substring(0, builder.length()-1);
        		// Title and axis bounds follow the same rules as the other modes.
        		if ((records.length > 0) && (allValue>0)){
        		
        			title = getResources().getString(R.string.heart_rate_average)+"="+Math.round((float)allValue / (float)value)+", "+
        			getResources().getString(R.string.heart_rate_maxmum)+"="+max+", "+getResources().getString(R.string.heart_rate_minimum)+"="+min;
        			minValue = (int)(0.9 * min);
        			maxValue = minValue + ((int)(1.1 * max) - minValue)/5*5;
        		}//end if
        		
        		Log.d(TAG,"MONTH_MODE xAxisName="+xAxisName.toString()+"\nlinesValue="+linesValue);
        		
	            break;		        	 
        }//end switch
    }//end getLinesVales()
    
    /**
     * Shows the spinner and loads the chart page from the app's assets with JavaScript on and
     * caching off. The data is not part of the page; MyWebViewClient pushes it in once loading
     * finishes.
     */
    private void drawChart(){
    	mProgressBar.setVisibility(ProgressBar.VISIBLE);
    	
    	myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    	
        myWebView.setWebChromeClient(new WebChromeClient());
        myWebView.getSettings().setNeedInitialFocus(false);
        myWebView.setWebViewClient(new MyWebViewClient());
        myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        myWebView.loadUrl("file:///android_asset/heartRateChart.html");
    	
    }//end drawChart
	
	/**
	 * Feeds the current chart fields to the page after it has loaded, since the page's script
	 * functions only exist from then on.
	 */
	private class MyWebViewClient extends WebViewClient{
		
		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        } 
		
		@Override
		public void onPageFinished(WebView view, String url) {
			refreshLine();
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// A load error only shows a short toast.
			Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_SHORT).show();
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		/**
		 * Builds one javascript: URL that calls gotData with the labels, values, bounds, angle,
		 * color array, axis names and title, then calls drawLine. Axis names and title are placed
		 * between single quotes, while xAxisName and color already carry their own quotes. Posting
		 * through handler runs the call on the main thread, which WebView calls require.
		 */
		private void refreshLine() {
			handler.post(new Runnable() {
                @Override
                public void run() {
                    myWebView.loadUrl(String.format("javascript:gotData([%s],[%s],%s,%s,%s,[%s],'%s','%s','%s');drawLine();", xAxisName.toString(), linesValue, minValue, maxValue, angle, color, xLabel, yLabel, title));
                    mProgressBar.setVisibility(ProgressBar.INVISIBLE);
                }
            });
		}
	} //end MyWebViewClient
	
    /**
     * Moves the cursor back one period. Day: one day. Week: loadChart left the calendar on the day
     * after the shown week, so two weeks back lands on the previous week's first day (start S,
     * after load S+7, minus 14 gives S-7). Month: from the first of the next month, minus one day
     * gives the shown month's last day, day 1 gives its first, and minus one month gives the first
     * of the month before.
     */
    public void onClickBtnLast(View v){  
    	switch (currentMode) {
           case DAY_MODE: resultCalendar.add(Calendar.DAY_OF_YEAR, -1); break;
           case WEEK_MODE: resultCalendar.add(Calendar.WEEK_OF_YEAR, -2); break;
           case MONTH_MODE:resultCalendar.add(Calendar.DAY_OF_YEAR, -1); 
        		   			resultCalendar.set(Calendar.DAY_OF_MONTH, 1);
        		   			resultCalendar.add(Calendar.MONTH, -1);	 	
        		   			break;
    	}//end switch
    	 loadChart();	    	
    }//onClickBtnLast
    
    /**
     * Only day mode moves the cursor here. In week and month mode the previous load already left
     * the calendar on the first day of the following period, so reloading shows the next week or
     * month.
     */
    public void onClickBtnNext(View v){  
    	switch (currentMode) {
           case DAY_MODE: resultCalendar.add(Calendar.DAY_OF_YEAR, 1); break;
    	}//end switch
    	loadChart();	    	
    	 
    }//onClickBtnNext
    
    /**
     * Each mode handler marks its own button as selected and the other two as unselected, then
     * jumps to the newest period for that mode.
     */
    public void onClickBtnDayMode(View v){  
    	currentMode = ActionMode.DAY_MODE;
    	btnDay.setBackground(selectDrawable);
        btnDay.setTextColor(selectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
    	setNewestChartByMode(currentMode);
	    	
    }//onClickBtnDayMode

    public void onClickBtnWeekMode(View v){  
    	currentMode = ActionMode.WEEK_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(selectDrawable);
        btnWeek.setTextColor(selectTextColor);
        btnMonth.setBackground(unselectDrawable);
        btnMonth.setTextColor(unselectTextColor);
    	setNewestChartByMode(currentMode);
	    	
    }//onClickBtnWeekMode
    public void onClickBtnMonthMode(View v){  
    	currentMode = ActionMode.MONTH_MODE;
        btnDay.setBackground(unselectDrawable);
        btnDay.setTextColor(unselectTextColor);
        btnWeek.setBackground(unselectDrawable);
        btnWeek.setTextColor(unselectTextColor);
        btnMonth.setBackground(selectDrawable);
        btnMonth.setTextColor(selectTextColor);
    	setNewestChartByMode(currentMode);
	    	
    }//onClickBtnMonthMode

    /**
     * Resets the cursor to now and aligns it to the start of the current period before loading.
     * Week mode clears the time of day and moves to the locale's first day of the week; month mode
     * moves to day 1.
     */
    private void setNewestChartByMode(ActionMode mode) {
        switch (mode) {
            case DAY_MODE: resultCalendar = Calendar.getInstance(); loadChart(); break;
            case WEEK_MODE:
                resultCalendar = Calendar.getInstance();
                resultCalendar.set(Calendar.HOUR_OF_DAY, 0);
                resultCalendar.clear(Calendar.MINUTE);
                resultCalendar.clear(Calendar.SECOND);
                resultCalendar.clear(Calendar.MILLISECOND);
                //set to begin day of week
                resultCalendar.set(Calendar.DAY_OF_WEEK, resultCalendar.getFirstDayOfWeek());

                loadChart(); break;
            case MONTH_MODE: resultCalendar = Calendar.getInstance();resultCalendar.set(Calendar.DATE, 1);loadChart(); break;
        }//end switch
    }

    /**
     * Shows a count result that arrived while the screen was stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        appInBackground = false;
        if (needShowingDownloadDialog) {
            showDownLoadDialog(downloadCount, downloadCast);
        }
    }

    /**
     * Marks the screen as backgrounded, so a count result is held for onResume, and closes the
     * progress dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        appInBackground = true;
        dismissProgressDialog();
    }

    /**
     * Unregisters the receivers that onCreate registered.
     */
    @Override
    public void onDestroy(){
    	 super.onDestroy();
    	 unregisterReceivers();
    }//end onDestroy

    /**
     * Back opens a record screen chosen by the stored wristband's firmware version text, compared
     * in upper case, and finishes this screen instead of returning to the previous one.
     */
    @Override
    public void onBackPressed() {
        WristbandDatabaseHelper dbHelper = new WristbandDatabaseHelper(this);
        LsDeviceInfo wristbandInfo = dbHelper.getUserWristbandInfo();
        Intent intent = new Intent();
        if (wristbandInfo != null && wristbandInfo.getFirmwareVersion().toUpperCase().contains("GSH420R")) {
            intent.setClass(this, NewCalneZaGSH420.class);
        } else {
            intent.setClass(this, NewCalneZaRecord.class);
        }
        startActivity(intent);
        finish();
    }

    /**
     * Listens for three broadcast actions (upload result, record count result and download
     * result), each with the default category added.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("WowGoHealth_UPLOAD_JSON_HEART_RATE_RECORD_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(onUploadJsonHeartRateRecordService, intentFilter);
        intentFilter = new IntentFilter("WowGoHealth_HEART_RATE_RECORD_COUNT_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(onHeartRateRecordCountService, intentFilter);
        intentFilter = new IntentFilter(DownLoadJsonHeartRateRecordService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(onDownLoadJsonHeartRateRecordService, intentFilter);

    }

    /**
     * Each unregister has its own try, so a failure on one still lets the others run.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(onUploadJsonHeartRateRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(onHeartRateRecordCountService);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(onDownLoadJsonHeartRateRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void uploadJsonHeartRateRecordService() {
        Intent intent = new Intent();

        intent.setClass(this, HeartRateRecordUploadService.class);
        startService(intent);
    }

    /**
     * Starts the count service at most once until a download succeeds, because the flag is set
     * here and cleared only in the download receiver's success path.
     */
    private void checkNotDownLoadHeartRateData() {
        if (isShowingDownloadDialog) return;

        isShowingDownloadDialog = true;
        Intent intent = new Intent();

        intent.setClass(this, HeartRateRecordCountService.class);
        startService(intent);
    }

    /**
     * The progress dialog stays up until the download receiver or onStop dismisses it.
     */
    private void downLoadHeartRateRecordService() {
        showProgressDialog();
        Intent intent = new Intent();
        intent.setClass(this, DownLoadHeartRateRecordService.class);
        startService(intent);
    }

    /**
     * Clears the pending flag first, so onResume does not show the same dialog again. The time
     * shown is at least one second, and the confirm label names at most 30 records: a total of 45
     * gives 30, a total of 12 gives 12. Confirm starts the download only with a connection, and
     * the dialog cannot be closed by tapping outside it or pressing back.
     */
    private void showDownLoadDialog(int total, double second) {
        needShowingDownloadDialog = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customLayout = LayoutInflater.from(this).inflate(R.layout.center_titled_on_dialog, null);
        double cast = second;
        if (cast < 1) {
            cast = 1;
        }
        String strLine1 = getResources().getString(R.string.confirm_download_total) + total +
                getResources().getString(R.string.how_many_data_spend) + cast + getResources().getString(R.string.second) + "?";
        ((TextView) customLayout.findViewById(R.id.tvTitle)).setText(strLine1);
        ((TextView) customLayout.findViewById(R.id.tvLine2)).setText("");
        String strOKButton="";
        if (total > 30) {
            strOKButton = getResources().getString(R.string.download_confirm) + 30 + getResources().getString(R.string.download_count);
        } else {
            strOKButton = getResources().getString(R.string.download_confirm) + total + getResources().getString(R.string.download_count);
        }
        builder.setView(customLayout);
        builder.setPositiveButton(strOKButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (commonfun.haveInternet(Smart_band_heart_rate_chart.this)) {
                    downLoadHeartRateRecordService();
                } else {
                    AlertDialog networkNotConnectDialog;
                    networkNotConnectDialog = getAlertMessageDialog(getResources().getString(R.string.network_not_connect));
                    networkNotConnectDialog.show();
                }
            }
        });

        builder.setNegativeButton(R.string.strCancel, null);
        AlertDialog finishDialog = builder.create();
        finishDialog.setCanceledOnTouchOutside(false);
        finishDialog.setCancelable(false);
        finishDialog.show();
    }

    /**
     * Builds a message dialog with one button that only closes it; callers show it themselves.
     */
    private AlertDialog getAlertMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customLayout = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        ((TextView) customLayout.findViewById(R.id.tvMessage)).setText(message);
        builder.setView(customLayout);
        builder.setPositiveButton(R.string.submit, null);

        return builder.create();
    }

    /**
     * Indeterminate and not cancelable, so the user waits for the download result.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.processing));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
    }

    private void showProgressDialog() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing())
                progressDialog.show();
        }
    }

    /**
     * Cancels only when the dialog exists and is showing; any exception is logged and ignored.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "dismissProgressDialog error");
        }
    }

    /**
     * Upload result: 0 or 5 moves on to the count check, while 2 or 6 logs the user out and sends
     * them to login through a dialog that cannot be dismissed, passing the user name along. The
     * login user is read before logoutUser so the name is still available; any other result does
     * nothing more.
     */
    private final BroadcastReceiver onUploadJsonHeartRateRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getExtras().getString("result");
            Log.d(TAG, "onUploadJsonSportRecordService " + result);
            if (("0".equals(result)) || "5".equals(result)) {
                checkNotDownLoadHeartRateData();
            } else {
                if ("2".equals(result) || "6".equals(result)) {
                    UserInfo userInfo = dbHelper.getLoginUserInfo();
                    dbHelper.logoutUser();
                    final Intent intentToLogin = new Intent();
                    intentToLogin.putExtra("name", userInfo.getUserName());
                    intentToLogin.setClass(Smart_band_heart_rate_chart.this, login.class);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Smart_band_heart_rate_chart.this);
                    View customLayout = LayoutInflater.from(Smart_band_heart_rate_chart.this).inflate(R.layout.center_text_dialog, null);
                    ((TextView) customLayout.findViewById(R.id.tvMessage)).setText(getString(R.string.cert_error));
                    builder.setView(customLayout);
                    builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(intentToLogin);
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }
        }
    };

    /**
     * Count result: only result 0 with both count and cost extras is used, and parse errors are
     * logged and ignored. A count above zero sets the pending flag; the dialog shows now only if
     * the screen is in the foreground, otherwise onResume shows it.
     */
    private final BroadcastReceiver onHeartRateRecordCountService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                String count = intent.getStringExtra("count");
                String cast = intent.getStringExtra("cost");
                if (count != null && cast != null) {
                    try {
                        downloadCount = Integer.parseInt(count);
                        downloadCast = Math.round(Double.parseDouble(cast));
                        if (downloadCount > 0) {
                            needShowingDownloadDialog = true;
                        }
                        if (!appInBackground && needShowingDownloadDialog) {
                            showDownLoadDialog(downloadCount, downloadCast);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Download result: success redraws the newest chart for the current mode, clears the count
     * guard and counts again, so downloads repeat while records remain. Result 6 logs out as the
     * upload receiver does, and anything else shows a network toast.
     */
    private final BroadcastReceiver onDownLoadJsonHeartRateRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            String result = intent.getExtras().getString("result");
            Log.d(TAG, "onDownLoadJsonHeartRateRecordService " + result);
            if ("0".equals(result)) {
                Toast.makeText(Smart_band_heart_rate_chart.this, R.string.finish_download, Toast.LENGTH_SHORT).show();
                setNewestChartByMode(currentMode); //顯示最新的心率圖表
                isShowingDownloadDialog = false;
                checkNotDownLoadHeartRateData();
            } else {
                if ("6".equals(result)) {
                    UserInfo userInfo = dbHelper.getLoginUserInfo();
                    dbHelper.logoutUser();
                    final Intent intentToLogin = new Intent();
                    intentToLogin.putExtra("name", userInfo.getUserName());
                    intentToLogin.setClass(Smart_band_heart_rate_chart.this, login.class);
                    AlertDialog.Builder builder = new AlertDialog.Builder(Smart_band_heart_rate_chart.this);
                    View customLayout = LayoutInflater.from(Smart_band_heart_rate_chart.this).inflate(R.layout.center_text_dialog, null);
                    ((TextView) customLayout.findViewById(R.id.tvMessage)).setText(getString(R.string.cert_error));
                    builder.setView(customLayout);
                    builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(intentToLogin);
                            finish();
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                } else {
                    Toast.makeText(Smart_band_heart_rate_chart.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
	
	
}//end Smart_band_heart_rate_chart
