/*
 * Shows a blood-sugar history chart for one of three measurement types over a one-, two- or
 * three-month window ending at the time the screen opened, rendered as HTML in one of three
 * WebViews. The range buttons (onClickBtn) and the title-bar dialog (onClickTitleBarButton) both
 * change shared state: start, selectLabelMode, selectDateMode, selectChartMode and TypeID. Each
 * then calls refreshChart, which builds a new BloodSugarChartGenerator from the entity manager's
 * records, and then layoutChart, which loads that generator's script into the matching WebView and
 * shows only that view. onCreate sets up the views and, one second later, simulates a press of the
 * 30-day button so the first chart gets drawn. Back navigation opens NewOrEditBloodglucose2 with
 * NewOrEdit=true.
 */
package tw.com.lanritro;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;
import tw.org.pribeno.www.android.threeheight.businesslogics.BloodSugarChartGenerator;
import tw.org.pribeno.www.android.threeheight.entities.BloodSugarEntityManager2;
import tw.org.pribeno.www.android.threeheight.views.LabelMode;
import tw.org.pribeno.www.android.utils.ItriDateTime;

public class GLU_chart3 extends MainActivity {
	private WebView wvEmptyChart, wvBeforeChart, wvAfterChart;
	private BloodSugarChartGenerator chartGenerator;
	private LabelMode selectLabelMode;
	private ItriDateTime start, end;
	private Button btn30 , btn60 , btn90;
	/**
	 * Chart size handed to the generator in refreshChart; onCreate and getScreenSize overwrite
	 * these defaults.
	 */
	private int height = 407; 
	private int width = 280;
	
	/**
	 * Must stay in step with TypeID: the dialog pairs STOMACH_EMPTY_CHART with "13",
	 * BEFORE_MEAL_CHART with "14" and AFTER_MEAL_CHART with "15".
	 */
	public ChartMode selectChartMode = ChartMode.STOMACH_EMPTY_CHART;
	private BloodSugarEntityManager2.ActionMode selectDateMode = BloodSugarEntityManager2.ActionMode.MONTH_MODE;
	public String TypeID = "13";
	
	private Drawable selectDrawable, unselectDrawable;
	private int selectTextColor, unselectTextColor;
	/**
	 * When this is 1, layoutChart draws the meal before/after difference chart into wvEmptyChart
	 * instead of the history chart; onCreate sets it to 0.
	 */
	private int menuSelectedIdx;
	private BloodSugarEntityManager2 entityManager;
	
	public enum ChartMode {
		STOMACH_EMPTY_CHART,BEFORE_MEAL_CHART,AFTER_MEAL_CHART
	}
	
	/**
	 * Created lazily from the inherited userinfo on first use, then reused for every later
	 * refreshChart.
	 */
	private BloodSugarEntityManager2 getEntityManager() {
		if (entityManager == null) {
			entityManager = new BloodSugarEntityManager2(userinfo);
		}
		
		return entityManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView; its result tells the title-bar setup whether the custom
		// title feature was granted.
		boolean isCustomTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.glu_chart3);
		
		try {
			//init Title
			initTitleBarWithBackAndRightBtn(isCustomTitle, getString(R.string.bsactivity_webHistoryChart_title), getString(R.string.line_chart));
			
			//init Switch bar
			initSwitchBar();
			
			//init WebView
			wvEmptyChart = (WebView) findViewById(R.id.wvEmptyChart);
			initWebView(wvEmptyChart);
			
			wvBeforeChart = (WebView) findViewById(R.id.wvBeforeChart);
			initWebView(wvBeforeChart);
			
			wvAfterChart = (WebView) findViewById(R.id.wvAfterChart);
			initWebView(wvAfterChart);
			
			//init time
			end = new ItriDateTime();
			
			menuSelectedIdx = 0;
			
			//Draw
			
			Configuration config = getResources().getConfiguration();
			
	    	// Large and xlarge screens get 672x520 and the rest get 407x280, but getScreenSize,
	    	// called just below, replaces both values from the measured WebView.
	    	if ( (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE 
	    		|| (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
	    		height = 672;
				width = 520;
	    	} else {
	    		height = 407;
				width = 280;
	    	}
	    		
			getScreenSize();
			
		    // After 1000 ms the 30-day button is pressed in code: start becomes one month before
		    // end, and the chart is built and laid out.
		    new Handler().postDelayed(new Runnable(){
	            public void run() {
	            	onClickBtn(btn30);
	            }
	         }, 1000);
		    
		} catch (Exception e) {
			commonfun.sendErrLog(e, this, "GLU_chart3 onCreate Exception");
		}
	}
	
	/**
	 * The selected look uses the theme colour, falling back to the resource colour. The 30-day
	 * button starts out selected to match the MONTH_MODE default.
	 */
	private void initSwitchBar() {
	    CustomThemeHelper themeHelper = CustomThemeHelper.getInstance();
	    int selectBGColor = themeHelper.getColor("color_switcher_drawable", ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
	    
	    findViewById(R.id.ll_switch).setBackground(commonfun.getRectDrawable(getResources(), selectBGColor, 1, 100, false));
		selectDrawable = commonfun.getRectDrawable(getResources(), selectBGColor, 0, 100, true);
		selectTextColor = themeHelper.getColor("color_switcher_text", ContextCompat.getColor(this, R.color.switch_bar_select_text_color));
		
		unselectDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
		unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);	
		
		
		
		btn30 = (Button) findViewById(R.id.btn30);
		btn30.setBackground(selectDrawable);
		btn30.setTextColor(selectTextColor);

		btn60 = (Button) findViewById(R.id.btn60);
		btn60.setBackground(unselectDrawable);
		btn60.setTextColor(unselectTextColor);
		
		btn90 = (Button) findViewById(R.id.btn90);
		btn90.setBackground(unselectDrawable);
		btn90.setTextColor(unselectTextColor);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Recomputes the chart size whenever focus changes; the new values only reach a chart on
		// the next refreshChart, because the generator is built with the sizes current at that
		// moment.
		getScreenSize();
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
	}
	

	/**
	 * Does not return to the previous screen: it starts NewOrEditBloodglucose2 with NewOrEdit=true
	 * and finishes this activity.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(GLU_chart3.this, NewOrEditBloodglucose2.class);
		intent.putExtra("NewOrEdit", true);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Each branch sets the window start, the label mode and the date mode, then calls refreshChart
	 * before layoutChart, because layoutChart reads the generator that refreshChart builds. For
	 * example, btn60 sets start two months before end, LabelMode.Month and TWO_MONTH_MODE. A view
	 * whose id matches no button changes nothing.
	 */
	public void onClickBtn(View v) {
		int id = v.getId();

		if (id == R.id.btn30) {
			// end is fixed once in onCreate, so every press measures back from the same moment
			// rather than from the time of the click.
			start = end.addMonths(-1);
			selectLabelMode = LabelMode.Week;
			selectDateMode = BloodSugarEntityManager2.ActionMode.MONTH_MODE;
			refreshChart();
			
			btn30.setBackground(selectDrawable);
			btn30.setTextColor(selectTextColor);

			btn60.setBackground(unselectDrawable);
			btn60.setTextColor(unselectTextColor);
			
			btn90.setBackground(unselectDrawable);
			btn90.setTextColor(unselectTextColor);
			layoutChart();
		}
		if (id == R.id.btn60) {
			start = end.addMonths(-2);
			selectLabelMode = LabelMode.Month;
			
			selectDateMode = BloodSugarEntityManager2.ActionMode.TWO_MONTH_MODE;
			refreshChart();
			btn30.setBackground(unselectDrawable);
			btn30.setTextColor(unselectTextColor);
			
			btn60.setBackground(selectDrawable);
			btn60.setTextColor(selectTextColor);
			btn90.setBackground(unselectDrawable);
			btn90.setTextColor(unselectTextColor);
			layoutChart();
		}
		if (id == R.id.btn90) {
			start = end.addMonths(-3);
			selectLabelMode = LabelMode.Month;
			
			selectDateMode = BloodSugarEntityManager2.ActionMode.THREE_MONTH_MODE;
			refreshChart();
			btn30.setBackground(unselectDrawable);
			btn30.setTextColor(unselectTextColor);
			btn60.setBackground(unselectDrawable);
			btn60.setTextColor(unselectTextColor);
			
			btn90.setBackground(selectDrawable);
			btn90.setTextColor(selectTextColor);
			layoutChart();
		}
	}
	
	/**
	 * Does nothing until a generator exists, which happens only after a range button or dialog
	 * choice has run refreshChart.
	 */
	private void layoutChart() {
		if (chartGenerator != null) {
		    if(menuSelectedIdx == 1)
		    {
		    	// This path reuses wvEmptyChart and leaves the title and the visibility of the
		    	// views unchanged.
		    	wvEmptyChart.loadDataWithBaseURL("file:///android_asset/",
                        chartGenerator.getMealBADiffChartScript(), "text/html",
                        "utf-8", null);
		    }
		    else
		    {
				if(selectChartMode.equals(ChartMode.STOMACH_EMPTY_CHART)) {
					updateTitleName(getString(R.string.stomach_empty));
					// The asset base URL lets relative references in the generated HTML resolve to
					// files in the app's assets.
					wvEmptyChart.loadDataWithBaseURL("file:///android_asset/",
	                        chartGenerator.getHistoryChartScript(), "text/html",
	                        "utf-8", null);
					// Exactly one of the three views is left visible, the one matching
					// selectChartMode.
					wvEmptyChart.setVisibility(View.VISIBLE);
					wvBeforeChart.setVisibility(View.GONE);
					wvAfterChart.setVisibility(View.GONE);
				} else if(selectChartMode.equals(ChartMode.BEFORE_MEAL_CHART)) {
					updateTitleName(getString(R.string.before_meal));
					wvBeforeChart.loadDataWithBaseURL("file:///android_asset/",
	                        chartGenerator.getHistoryChartScript(), "text/html",
	                        "utf-8", null);
					wvEmptyChart.setVisibility(View.GONE);
					wvBeforeChart.setVisibility(View.VISIBLE);
					wvAfterChart.setVisibility(View.GONE);
				} else if(selectChartMode.equals(ChartMode.AFTER_MEAL_CHART)) {
					updateTitleName(getString(R.string.after_meal));
					wvAfterChart.loadDataWithBaseURL("file:///android_asset/",
	                        chartGenerator.getHistoryChartScript(), "text/html",
	                        "utf-8", null);
					wvEmptyChart.setVisibility(View.GONE); 
					wvBeforeChart.setVisibility(View.GONE);
					wvAfterChart.setVisibility(View.VISIBLE);
				}
		    }	
		}		
	}
	
	/**
	 * Converts the measured WebView pixels to dp (pixels x 160 / densityDpi) and subtracts a 40 dp
	 * margin. For example, 840 px at 320 dpi gives 160*840/320 = 420, so height = 380. Multiplying
	 * before dividing keeps the integer division from losing precision.
	 */
	private void getScreenSize() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int screenDensity = metrics.densityDpi;
		
		height = 160 * wvEmptyChart.getMeasuredHeight() / screenDensity - 40;
		width = 160 * wvEmptyChart.getMeasuredWidth() / screenDensity - 40;
	}
	
	@Override
	protected void onClickTitleBarButton(View v) {
		super.onClickTitleBarButton(v);
		View pickerView = LayoutInflater.from(this).inflate(R.layout.glu_chart_select_dialog, null);
		Dialog alert = new Dialog(this);
		// A ColorDrawable of 0 is fully transparent, so only the inflated layout's own shapes
		// show.
		alert.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		alert.setContentView(pickerView);
		
		alert.show();

		Button btnEmpty = (Button) pickerView.findViewById(R.id.btn_empty);
		Button btnBefore = (Button) pickerView.findViewById(R.id.btn_before);
		Button btnAfter = (Button) pickerView.findViewById(R.id.btn_after);
		
		btnEmpty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice sets the chart mode and its TypeID before refreshChart, because
				// TypeID selects which records are fetched and is also passed to the generator;
				// the current date range is kept.
				selectChartMode = ChartMode.STOMACH_EMPTY_CHART;
				TypeID = "13";
				refreshChart();
				layoutChart();
				alert.dismiss();
			}
		});
		btnBefore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.BEFORE_MEAL_CHART;
				TypeID = "14";
				refreshChart();
				layoutChart();
				alert.dismiss();
			}
		});
		btnAfter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectChartMode = ChartMode.AFTER_MEAL_CHART;
				TypeID = "15";
				refreshChart();
				layoutChart();
				alert.dismiss();
			}
		});
	}
	
	/**
	 * JavaScript is enabled because the chart content is script-driven. A plain WebViewClient
	 * keeps navigation inside the view. BIG5 is only the fallback encoding, since chart loads pass
	 * "utf-8" explicitly.
	 */
	private void initWebView(WebView wv)
	{
		wv.setBackgroundColor(Color.WHITE);
		wv.getSettings().setJavaScriptEnabled(true); 
		wv.setWebViewClient(new WebViewClient());
		wv.setWebChromeClient(new WebChromeClient());
		wv.getSettings().setDefaultTextEncodingName("BIG5");
	}
	
	/**
	 * Uses the current selectDateMode, TypeID, start, end, label mode and size, so those fields
	 * must be set before this call.
	 */
	private void refreshChart() {
	    chartGenerator = new BloodSugarChartGenerator(getEntityManager().getDateBloodSugars(selectDateMode,TypeID), 
	    		this, start, end, selectLabelMode, height, width, TypeID);
 	}
}
