/*
 * Shows blood pressure charts for the current user in a WebView, with four range buttons: 7 days,
 * 14 days, 1 month and 3 months. onCreate styles the button bar and sets up the WebView. It then
 * fixes the end date, picks size presets from the screen size class and posts a delayed click on
 * the 7-day button. Each click builds a BloodPressureChartGenerator over the matching readings,
 * date range and current height/width, and restyles the buttons. layoutChart then loads the
 * generated HTML. height and width are shared state that getScreenSize recomputes from the
 * measured WebView at creation and on every focus change. Back opens NewOrEditBloodPressure
 * instead.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;
import tw.org.pribeno.www.android.threeheight.businesslogics.BloodPressureChartGenerator;
import tw.org.pribeno.www.android.threeheight.entities.BloodPressureEntityManager;
import tw.org.pribeno.www.android.threeheight.views.LabelMode;
import tw.org.pribeno.www.android.utils.ItriDateTime;

public class BP_chart extends MainActivity {
	/**
	 * Created lazily by getEntityManager from the inherited userinfo, then reused.
	 */
	private BloodPressureEntityManager entityManager = null;
	private Drawable selectDrawable, unselectDrawable;
	private int selectTextColor, unselectTextColor;
	private Button btn7d, btn14d, btn1m, btn3m;
	/**
	 * Selects which chart kind layoutChart renders. onCreate sets it to 0, the history chart.
	 */
	private int menuSelectedIdx;
	private BloodPressureChartGenerator chartGenerator;
	private WebView webChart;
	/**
	 * end is fixed when onCreate runs; start is recomputed from end on each range click.
	 */
	private ItriDateTime start, end;
	/**
	 * Chart size passed to the generator. getScreenSize computes it as the WebView's measured size
	 * scaled by 160/densityDpi, minus 40.
	 */
	private int height = 407;
	private int width = 280;

	private BloodPressureEntityManager getEntityManager() {
		if (entityManager == null)
			entityManager = new BloodPressureEntityManager(userinfo);
		return entityManager;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean isSuccessRequest = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		this.setContentView(R.layout.bpactivity);

		try {

			initTitleBarWithBackBtn(isSuccessRequest, getString(R.string.bpactivity_webHistoryChart_title));

			initSwitchBar();
			webChart = (WebView) findViewById(R.id.webChart);
			webChart.setBackgroundColor(Color.WHITE);
			WebSettings webSettings = webChart.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webChart.setWebViewClient(new WebViewClient());
			WebChromeClient wclient = new WebChromeClient();
			webChart.setWebChromeClient(wclient);
			webChart.getSettings().setDefaultTextEncodingName("BIG5");

			// Captured once, so every range is counted back from when the activity was created,
			// not from the time of the click.
			end = new ItriDateTime();

			menuSelectedIdx = 0;
			// The mask isolates the screen size class. Large and xlarge screens get 672x520;
			// normal, small and undefined screens get 407x280.
			switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				height = 672;
				width = 520;
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:

			default:
				height = 407;
				width = 280;
				break;

			}
			// Replaces the presets with measured values. If the WebView has not been measured yet,
			// its measured size is 0, so both values come out as -40 until onWindowFocusChanged
			// recomputes them.
			getScreenSize();

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Show the 7-day chart once the layout has been measured
					onSelectButtonClick(btn7d);
				}
			},1000);
		} catch (Exception e) {
			// Any exception during setup is reported through commonfun.sendErrLog instead of
			// propagating.
			commonfun.sendErrLog(e, this,"BP_chart onCreate Exception");
		}
	}

	private void initSwitchBar() {
		CustomThemeHelper mCustomThemeHelper = CustomThemeHelper.getInstance();
		// Uses the theme colour when the theme defines one, otherwise the resource colour. The
		// same colour fills both the bar background and the selected-button drawable.
		int color_bg = mCustomThemeHelper.getColor("color_switcher_drawable", 
				ContextCompat.getColor(this, R.color.switch_bar_select_bg_color));
		findViewById(R.id.tableRow1).setBackground(
				commonfun.getRectDrawable(getResources(),  color_bg, 1, 100, false));
		selectDrawable = commonfun.getRectDrawable(getResources(),  color_bg, 0, 100, true);
		selectTextColor = mCustomThemeHelper.getColor("color_switcher_text", 
				ContextCompat.getColor(this, R.color.switch_bar_select_text_color));

		// One ColorDrawable instance is shared by every unselected button.
		unselectDrawable =  new ColorDrawable(
				ContextCompat.getColor(this, R.color.switch_bar_unselect_bg_color));
		unselectTextColor = ContextCompat.getColor(this, R.color.switch_bar_unselect_text_color);
        
		// The 7-day button starts out selected, matching the delayed click posted in onCreate.
		btn7d = (Button) findViewById(R.id.btn7d);
		btn7d.setBackground(selectDrawable);
		btn7d.setTextColor(selectTextColor);
		
        btn14d = (Button) findViewById(R.id.btn14d);
		btn14d.setBackground(unselectDrawable);
		btn14d.setTextColor(unselectTextColor);
		
		btn1m = (Button) findViewById(R.id.btn1m);
		btn1m.setBackground(unselectDrawable);
		btn1m.setTextColor(unselectTextColor);
		
		btn3m = (Button) findViewById(R.id.btn3m);
		btn3m.setBackground(unselectDrawable);
		btn3m.setTextColor(unselectTextColor);
	}

	// Recompute the chart size once the window has focus and the web chart
	// has been measured.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Refreshes height and width before any later range click passes them to a new generator.
		// The chart already on screen is not redrawn.
		getScreenSize();
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onTitleBackClick(View view) {
		super.onTitleBackClick(view);
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Opens the new/edit blood pressure screen with "NewOrEdit" set to true, then finishes
		// this screen.
		Intent i = new Intent();
		i.setClass(this, NewOrEditBloodPressure.class);
		i.putExtra("NewOrEdit", true);
		startActivity(i);
		finish();
	}

	public void onSelectButtonClick(View v) {

		// Ranges include both ends. For example, addDays(-6) from end covers 7 calendar days and
		// addDays(-13) covers 14. If v matches none of the buttons, the previous generator is kept
		// and layoutChart draws it again.
		if(v == btn7d) {
			start = end.addDays(-6);
			chartGenerator = new BloodPressureChartGenerator(getEntityManager().get7dBloodPressures(), this,
					start, end, LabelMode.Day, height, width);
			btn7d.setBackground(selectDrawable);
			btn7d.setTextColor(selectTextColor);
			btn14d.setBackground(unselectDrawable);
			btn14d.setTextColor(unselectTextColor);
			btn1m.setBackground(unselectDrawable);
			btn1m.setTextColor(unselectTextColor);
			btn3m.setBackground(unselectDrawable);
			btn3m.setTextColor(unselectTextColor);
		}
		if(v == btn14d) {
			start = end.addDays(-13);
			chartGenerator = new BloodPressureChartGenerator(getEntityManager().get14dBloodPressures(), this,
					start, end, LabelMode.NextDay, height, width);
			btn7d.setBackground(unselectDrawable);
			btn7d.setTextColor(unselectTextColor);
			btn14d.setBackground(selectDrawable);
			btn14d.setTextColor(selectTextColor);
			btn1m.setBackground(unselectDrawable);
			btn1m.setTextColor(unselectTextColor);
			btn3m.setBackground(unselectDrawable);
			btn3m.setTextColor(unselectTextColor);
		}
		if(v == btn1m) {
			start = end.addMonths(-1);
			chartGenerator = new BloodPressureChartGenerator(getEntityManager().get1mBloodPressures(), this,
					start, end, LabelMode.Week, height, width);
			btn7d.setBackground(unselectDrawable);
			btn7d.setTextColor(unselectTextColor);
			btn14d.setBackground(unselectDrawable);
			btn14d.setTextColor(unselectTextColor);
			btn1m.setBackground(selectDrawable);
			btn1m.setTextColor(selectTextColor);
			btn3m.setBackground(unselectDrawable);
			btn3m.setTextColor(unselectTextColor);
		}
		if(v == btn3m) {
			start = end.addMonths(-3);
			chartGenerator = new BloodPressureChartGenerator(getEntityManager().get3mBloodPressures(), this,
					start, end, LabelMode.Month, height, width);
			btn7d.setBackground(unselectDrawable);
			btn7d.setTextColor(unselectTextColor);
			btn14d.setBackground(unselectDrawable);
			btn14d.setTextColor(unselectTextColor);
			btn1m.setBackground(unselectDrawable);
			btn1m.setTextColor(unselectTextColor);
			btn3m.setBackground(selectDrawable);
			btn3m.setTextColor(selectTextColor);
		}
		
		this.layoutChart();
	    
	}

	private void layoutChart() {
		// Before the first range click there is no generator, so nothing is loaded.
		if (chartGenerator != null) {
			// Cases 1 to 4 render the trend, candle, distribution and statistic charts. 0 and any
			// other value render the history chart and set the matching title.
			switch (menuSelectedIdx) {
			case 1:
				this.setTitle(R.string.bpactivity_webTrendChart_title);
				webChart.loadDataWithBaseURL("file:///android_asset/",
						chartGenerator.getTrendChartScript(), "text/html", "utf-8", null);
				break;
			case 2:
				this.setTitle(R.string.bpactivity_webCandelChart_title);
				webChart.loadDataWithBaseURL("file:///android_asset/",
						chartGenerator.getCandleChartScript(), "text/html", "utf-8", null);
				break;
			case 3:
				this.setTitle(R.string.bpactivity_webDistributionChart_title);
				webChart.loadDataWithBaseURL("file:///android_asset/",
						chartGenerator.getDistributionChartScript(), "text/html", "utf-8", null);
				break;
			case 4:
				this.setTitle(R.string.bpactivity_webStatisticChart_title);
				webChart.loadDataWithBaseURL("file:///android_asset/",
						chartGenerator.getStatisticChartScript(), "text/html", "utf-8", null);
				break;
			case 0:
			default:
				this.setTitle(R.string.bpactivity_webHistoryChart_title);
				// The asset base URL lets the generated HTML refer to files in the app's assets by
				// relative path.
				webChart.loadDataWithBaseURL("file:///android_asset/",
						chartGenerator.getHistoryChartScript(), "text/html", "utf-8", null);
				break;
			}
		}
	}
	
	private void getScreenSize(){
		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		// Converts measured pixels to density-independent units, with integer division. For
		// example, 1000 px at 320 dpi gives 1000*160/320 - 40 = 460.
		height = webChart.getMeasuredHeight() * DisplayMetrics.DENSITY_DEFAULT / mDisplayMetrics.densityDpi - 40;
		width = webChart.getMeasuredWidth() * DisplayMetrics.DENSITY_DEFAULT / mDisplayMetrics.densityDpi - 40;
	}	
}
