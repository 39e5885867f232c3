/*
 * Lets the user pick repeat days for an alarm as seven toggles and hands the choice back to the
 * caller as a comma-separated string. The caller passes the current string under
 * SmartWristbandAlarmEditActivity.WEEKS, and refreshWeeksView parses it into the seven check
 * fields and tick images. Each row click flips one field and its image, then refreshWeeks rebuilds
 * the string from all seven fields. The string lists day numbers 1 to 7 in ascending order, such
 * as "1,3,5", or is "0" when none is chosen. Leaving returns it with RESULT_OK, but an empty
 * choice is refused.
 */
package tw.CalneZa.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class SmartWristbandWeekEditActivity extends MainActivity{
	/**
	 * Tick images for days 1 to 7; a visible image marks the day as chosen.
	 */
	private ImageView week1Iv, week2Iv, week3Iv, week4Iv, week5Iv, week6Iv, week7Iv;
	
	/**
	 * Each check is 0 or 1 and is always set together with its image's visibility; refreshWeeks
	 * reads only these fields, never the images.
	 */
	private int check1 = 0;
	private int check2 = 0;
	private int check3 = 0;
	private int check4 = 0;
	private int check5 = 0;
	private int check6 = 0;
	private int check7 = 0;
	
	/**
	 * The current selection string, e.g. "2,4", or "0" for none; it is recomputed after every
	 * toggle and returned when leaving.
	 */
	private String weeks;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.smart_wristband_week_edit_layout);
        initTitleBarWithBackBtn(customTitle, getString(R.string.strRepeat));
        
        week1Iv = (ImageView) findViewById(R.id.ImageView1);
        week2Iv = (ImageView) findViewById(R.id.ImageView2);
        week3Iv = (ImageView) findViewById(R.id.ImageView3);
        week4Iv = (ImageView) findViewById(R.id.ImageView4);
        week5Iv = (ImageView) findViewById(R.id.ImageView5);
        week6Iv = (ImageView) findViewById(R.id.ImageView6);
        week7Iv = (ImageView) findViewById(R.id.ImageView7);
        
        RelativeLayout week1Rl = (RelativeLayout) findViewById(R.id.RelativeLayout1);
        // All seven row handlers follow one pattern: flip the check, show or hide the tick, then
        // rebuild weeks so it never lags behind the taps.
        week1Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check1 == 1){
					check1 = 0;
					week1Iv.setVisibility(View.INVISIBLE);						
				}else {
					check1 = 1;
					week1Iv.setVisibility(View.VISIBLE);
				}
				
				refreshWeeks();
			}
		});
        
        RelativeLayout week2Rl = (RelativeLayout) findViewById(R.id.RelativeLayout2);
        week2Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check2 == 1){
					check2 = 0;
					week2Iv.setVisibility(View.INVISIBLE);						
				}else {
					check2 = 1;
					week2Iv.setVisibility(View.VISIBLE);
				}
				
				refreshWeeks();
			}
		});
        
        RelativeLayout week3Rl = (RelativeLayout) findViewById(R.id.RelativeLayout3);
        week3Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check3 == 1){
					check3 = 0;
					week3Iv.setVisibility(View.INVISIBLE);						
				}else {
					check3 = 1;
					week3Iv.setVisibility(View.VISIBLE);
				}
				
				refreshWeeks();
			}
		});
        
        RelativeLayout week4Rl = (RelativeLayout) findViewById(R.id.RelativeLayout4);
        week4Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check4 == 1){
					check4 = 0;
					week4Iv.setVisibility(View.INVISIBLE);						
				}else {
					check4 = 1;
					week4Iv.setVisibility(View.VISIBLE);
				}
				
				refreshWeeks();
			}
		});
        
        RelativeLayout week5Rl = (RelativeLayout) findViewById(R.id.RelativeLayout5);
        week5Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check5 == 1){
					check5 = 0;
					week5Iv.setVisibility(View.INVISIBLE);						
				}else {
					check5 = 1;
					week5Iv.setVisibility(View.VISIBLE);
				}
				
				refreshWeeks();
			}
		});
        
        RelativeLayout week6Rl = (RelativeLayout) findViewById(R.id.RelativeLayout6);
        week6Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check6 == 1){
					check6 = 0;
					week6Iv.setVisibility(View.INVISIBLE);						
				}else {
					check6 = 1;
					week6Iv.setVisibility(View.VISIBLE);
				}
				
				refreshWeeks();
			}
		});
        
        RelativeLayout week7Rl = (RelativeLayout) findViewById(R.id.RelativeLayout7);
        week7Rl.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(check7 == 1){
					check7 = 0;
					week7Iv.setVisibility(View.INVISIBLE);						
				}else {
					check7 = 1;
					week7Iv.setVisibility(View.VISIBLE);
				}
				refreshWeeks();
			}
		});
        
        Intent intent = getIntent();
        // The caller must supply the string, since refreshWeeksView calls equals on it directly.
        weeks = intent.getStringExtra(SmartWristbandAlarmEditActivity.WEEKS);
        refreshWeeksView();
	}
	
	@Override
	public void onBackPressed() {
		// With no day chosen, a toast is shown and super is not called, so the screen stays open
		// until at least one day is picked.
		if(!"0".equals(weeks)){
			Intent intent = new Intent();
			intent.putExtra(SmartWristbandAlarmEditActivity.WEEKS, weeks);
			setResult(RESULT_OK, intent);
			finish();
		}else {
			Toast.makeText(this, R.string.no_choose_any_item, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
    protected void onTitleBackClick(View v) {
    	super.onTitleBackClick(v);
    	// The title back arrow goes through the same empty-choice check as the system back key.
    	onBackPressed();
    }
	
	private void refreshWeeks(){
		// Starts at the "0" marker; the first chosen day replaces it and later ones are appended
		// after a comma. Checking days in order 1 to 7 keeps the result ascending, e.g. days 2, 5
		// and 7 give "2", then "2,5", then "2,5,7".
		weeks = "0";
		if(check1 == 1){
			weeks = "1";
		}
		
		if(check2 == 1){
			if(weeks.equals("0")){
				weeks = "2";
			}else {
				weeks += ",2";
			}
		}
		
		if(check3 == 1){
			if(weeks.equals("0")){
				weeks = "3";
			}else {
				weeks += ",3";
			}
		}
		
		if(check4 == 1){
			if(weeks.equals("0")){
				weeks = "4";
			}else {
				weeks += ",4";
			}
		}
		
		if(check5 == 1){
			if(weeks.equals("0")){
				weeks = "5";
			}else {
				weeks += ",5";
			}
		}
		
		if(check6 == 1){
			if(weeks.equals("0")){
				weeks = "6";
			}else {
				weeks += ",6";
			}
		}
		
		if(check7 == 1){
			if(weeks.equals("0")){
				weeks = "7";
			}else {
				weeks += ",7";
			}
		}
	}
	
	private void refreshWeeksView(){
		// Everything is reset first, so any day missing from weeks ends up unchecked and hidden.
		check1 = check2 = check3 = check4 = check5 = check6 = check7 = 0;
		
		week1Iv.setVisibility(View.INVISIBLE);
		week2Iv.setVisibility(View.INVISIBLE);
		week3Iv.setVisibility(View.INVISIBLE);
		week4Iv.setVisibility(View.INVISIBLE);
		week5Iv.setVisibility(View.INVISIBLE);
		week6Iv.setVisibility(View.INVISIBLE);
		week7Iv.setVisibility(View.INVISIBLE);
		if(!weeks.equals("0")){
			// Each token turns one day on; tokens other than "1" to "7" fall to default and are
			// ignored, and a repeated token just sets the same day again.
			for(String w:weeks.split(",")){
				switch (w) {
				case "1":
					check1 = 1;
					week1Iv.setVisibility(View.VISIBLE);
					
					break;
					
				case "2":
					check2 = 1;
					week2Iv.setVisibility(View.VISIBLE);
					
					break;
					
				case "3":
					check3 = 1;
					week3Iv.setVisibility(View.VISIBLE);
					
					break;
					
				case "4":
					check4 = 1;
					week4Iv.setVisibility(View.VISIBLE);
					
					break;
					
				case "5":
					check5 = 1;
					week5Iv.setVisibility(View.VISIBLE);
					
					break;
					
				case "6":
					check6 = 1;
					week6Iv.setVisibility(View.VISIBLE);
					
					break;
					
				case "7":
					check7 = 1;
					week7Iv.setVisibility(View.VISIBLE);
					
					break;
					
				default:
					break;
				}
			}
		}
	}
}
