/*
 * Shows a body-composition reference page in a WebView and marks where the user's measurements
 * fall in it. onCreate picks a localized HTML asset by language and weight unit, reads
 * measurements from the launching intent plus stored height, age and gender, derives BMI and a
 * BMR-per-weight ratio, and has setColor choose, for each of nine indicators, the id of the table
 * cell whose range holds the value. When the page loads, the WebView client calls the page's
 * setTableColor and setValue script functions to highlight those cells in the theme color and
 * write the numbers.
 */
package tw.com.lanritro;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.util.Locale;

import tw.com.lanleto.R;

public class BodyInfoActivity extends MainActivity {
	private WebView wvControl;
	private String selectColor;
	private String url = "file:///android_asset/body_info_en.htm";
	/**
	 * Cell ids passed to setTableColor; every branch of setColor and its three helpers assigns all
	 * nine, so none stays empty once onCreate reaches loadUrl.
	 */
	private String table1Id = "";
	private String table2Id = "";
	private String table3Id = "";
	private String table4Id = "";
	private String table5Id = "";
	private String table6Id = "";
	private String table7Id = "";
	private String table8Id = "";
	private String table9Id = "";
	/**
	 * Weight and height are used exactly as received or stored; only muscle and bone pass through
	 * conversionWeightUnit.
	 */
	private Float weight;
	private Float height;
	private float floatVisceralFat;
	private float floatProtein;
	private Float bmi;
	private float mc;
	private Float bmr;
	private Float fat;
	private Float floatWater;
	private Float floatMuscle;
	private Float floatBone;

	/**
	 * Read from the "MeasureUnit" preferences; 0 selects the non-"_lb_" pages and the unrounded
	 * ratio in setMP, any other value the "_lb_" pages.
	 */
	private int unitType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, otherwise Android rejects
		// it.
		boolean haveTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.setContentView(R.layout.app_news_content);

		initTitleBarWithRightBtn(haveTitle, false, getString(R.string.data_mean_title), getString(R.string.strNotificationOff));

		SharedPreferences pref = getSharedPreferences("MeasureUnit", 0);
		unitType = pref.getInt("weightUnit", 0);
		selectColor =  CustomThemeHelper.getInstance().getColorString("color_weight_data_mean_select", ContextCompat.getColor(this,R.color.weight_data_mean_select));
		// drop the alpha part of "#AARRGGBB"
		if (selectColor.length() == 9) {
			// For example "#FF112233" becomes "#112233"; strings of any other length are passed to
			// the page unchanged.
			selectColor = "#" + selectColor.substring(3);
		}
		// Must follow the preference read above, because setUrl branches on unitType.
		setUrl();
		
		weight = getIntent().getFloatExtra("weight", 0);
		// A stored height that is not a number makes parseFloat throw here, before anything is
		// shown.
		height = Float.parseFloat(dbHelper.getUserHeight(userinfo.getUserId()));
		
		floatVisceralFat = getIntent().getFloatExtra("visceralFatLevel", 0);
		floatProtein = getIntent().getFloatExtra("protein", 0);
		
		bmr = getIntent().getFloatExtra("BMR", 0);
		fat = getIntent().getFloatExtra("bodyFat", 0);
		floatWater = getIntent().getFloatExtra("waterRate", 0);
		float muscle = getIntent().getFloatExtra("muscle", 0);
		floatMuscle = CommonFunction.conversionWeightUnit(0, unitType, muscle);
		float bone = getIntent().getFloatExtra("bone", 0);
		floatBone = CommonFunction.conversionWeightUnit(0, unitType, bone);
		
		// Height is taken in centimetres: 70 kg at 175 cm gives 700000 / 30625 = 22.857, displayed
		// as 22.9.
		bmi = weight * 10000 / (height * height);
		mc = setMP(bmr, weight);
		
		int age = CommonFunction.getAgeByYear(dbHelper.getBirthdayInUserTable(userinfo.getUserId()));
		String sex = dbHelper.getGenderInUserTable(userinfo.getUserId());
		// Must come after bmi, fat, protein and visceral fat are set, since setColor and its
		// helpers read those fields.
		setColor(age, sex, height, weight);
		
		
		wvControl = (WebView) findViewById(R.id.wvnews_content);
		if (wvControl != null) {
			wvControl.setBackgroundColor(Color.WHITE);
			wvControl.setWebViewClient(new NewsWebViewClient());
			wvControl.setWebChromeClient(new WebChromeClient());
			WebSettings settings = wvControl.getSettings();
			if (settings != null) {
				settings.setBuiltInZoomControls(true);
				settings.setJavaScriptEnabled(true);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Low density gets CLOSE and high density FAR; medium and every other density get
				// MEDIUM.
				switch (metrics.densityDpi) {
				case DisplayMetrics.DENSITY_LOW: // 120
					wvControl.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
					break;
				case DisplayMetrics.DENSITY_MEDIUM: // 160
					wvControl.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					break;
				case DisplayMetrics.DENSITY_HIGH: // 240
					wvControl.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
					break;
				default:
					wvControl.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
				}
				WebSettings webSettings = wvControl.getSettings();
                // Skips the cache so the asset is read afresh on each load.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
			}
			// Loaded last, after every id and value the client callbacks inject is ready.
			wvControl.loadUrl(url);
		}
	}

	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		return super.onKeyDown(keyCoder, event);
	}

	private class NewsWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Each call is a javascript: URL; the id and color are spliced into quoted script
			// string literals.
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table1Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table2Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table3Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table4Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table5Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table6Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table7Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table8Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table9Id + "\",\"" + selectColor + "\")");
			
			// Values use Locale.US so the decimal separator is always a period; BMR has no
			// decimals (1523.6 shows as 1524), the rest one decimal.
			wvControl.loadUrl("javascript:" + "setValue(\"1_1_0\",\" <B>"+ String.format(Locale.US,"%.0f", bmr) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"2_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", fat) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"3_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatWater) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"4_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatMuscle) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"5_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatBone) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"6_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", bmi) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"7_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatVisceralFat) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"8_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatProtein) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"9_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", mc) +"</B>\")");
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Sends the same script calls as onPageFinished at the start of the load.
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table1Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table2Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table3Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table4Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table5Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table6Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table7Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table8Id + "\",\"" + selectColor + "\")");
			wvControl.loadUrl("javascript:" + "setTableColor(\"" + table9Id + "\",\"" + selectColor + "\")");
			
			wvControl.loadUrl("javascript:" + "setValue(\"1_1_0\",\" <B>"+ String.format(Locale.US,"%.0f", bmr) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"2_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", fat) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"3_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatWater) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"4_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatMuscle) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"5_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatBone) +"</B>\")");
			// Recomputes BMI from weight and height instead of reading bmi; the result is the same
			// number.
			wvControl.loadUrl("javascript:" + "setValue(\"6_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", weight * 10000 / (height * height)) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"7_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatVisceralFat) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"8_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", floatProtein) +"</B>\")");
			wvControl.loadUrl("javascript:" + "setValue(\"9_1_0\",\" <B>"+ String.format(Locale.US,"%.1f", mc) +"</B>\")");           
		}
	}

	@Override
	protected void onClickTitleBarButton(View view) {
		// The title bar's button closes the activity after the base class handles the click.
		super.onClickTitleBarButton(view);
		finish();
	}

	private void setColor(int age, String sex, float height, float weight) {
		// Gender "1" selects the ids with group 1; any other value selects group 2, and a null
		// gender throws.
		if (sex.equals("1")) {
			table3Id = "3_1_1";
			// Age bands are under 30, under 50, under 70 and the rest: a 45-year-old of gender "1"
			// gets "1_1_2" and "9_1_2".
			if (age < 30) {
				table1Id = "1_1_1";
				table9Id = "9_1_1";
			}
			else if (age < 50) {
				table1Id = "1_1_2";
				table9Id = "9_1_2";
			} else if (age < 70) {
				table1Id = "1_1_3";
				table9Id = "9_1_3";
			} else {
				table1Id = "1_1_4";
				table9Id = "9_1_4";
			}

			// Height limits differ by gender: 160 and 170 for "1", 150 and 160 otherwise.
			if (height < 160)
				table4Id = "4_1_1";
			else if (height < 170)
				table4Id = "4_1_2";
			else
				table4Id = "4_1_3";

			if (weight < 60)
				table5Id = "5_1_1";
			else if (weight < 75)
				table5Id = "5_1_2";
			else
				table5Id = "5_1_3";
		} else {

			table3Id = "3_1_2";
			if (age < 30) {
				table1Id = "1_2_1";
				table9Id = "9_2_1";
			} else if (age < 50) {
				table1Id = "1_2_2";
				table9Id = "9_2_2";
			} else if (age < 70) {
				table1Id = "1_2_3";
				table9Id = "9_2_3";
			} else {
				table1Id = "1_2_4";
				table9Id = "9_2_4";
			}

			if (height < 150)
				table4Id = "4_2_1";
			else if (height < 160)
				table4Id = "4_2_2";
			else
				table4Id = "4_2_3";

			// Weight limits are 45 and 60 here; for example 62 gives "5_2_3".
			if (weight < 45)
				table5Id = "5_2_1";
			else if (weight < 60)
				table5Id = "5_2_2";
			else
				table5Id = "5_2_3";
		}
		// The helpers get the fields rather than recomputed values, so they classify the same
		// numbers the page displays.
		setVFatAndProtein(sex, floatProtein, floatVisceralFat);
		setBodyFat(age, sex, fat);
		setBMI(bmi);
	}

	private void setVFatAndProtein(String sex, float floatProtein2, float floatVisceralFat2) {
		// Rounds to one decimal before comparing so the band matches the shown value: 9.96 becomes
		// 10.0 and lands in "7_1_2", not "7_1_1".
		float protein = (float) (Math.round(floatProtein2 * 10.0) / 10.0);
		float vFat = (float) (Math.round(floatVisceralFat2 * 10.0) / 10.0);
		if (vFat < 10.0)
			table7Id = "7_1_1";
		else if (vFat < 15.0)
			table7Id = "7_1_2";
		else
			table7Id = "7_1_3";
		
		if(sex.equals("1")){
			// The top limit is inclusive: 30.0 stays in the middle band, 30.1 moves to the top
			// one.
			if (protein < 20)
				table8Id = "8_1_1";
			else if (protein <= 30)
				table8Id = "8_1_2";
			else
				table8Id = "8_1_3";
		}else{
			if (protein < 15)
				table8Id = "8_2_1";
			else if (protein <= 30)
				table8Id = "8_2_2";
			else
				table8Id = "8_2_3";
		}
				
	}

	private void setBodyFat(int age, String sex, float floatfat) {
		// Same one-decimal rounding as the other helpers; age splits only at 30. Gender "2", age
		// 35, fat 32.4 gives "2_4_2".
		float fat = (float) (Math.round(floatfat * 10.0) / 10.0);
		if (sex.equals("1")) {
			if (age < 30) {
				if (fat < 20)
					table2Id = "2_1_1";
				else if (fat < 25)
					table2Id = "2_1_2";
				else
					table2Id = "2_1_3";
			} else {
				if (fat < 25)
					table2Id = "2_2_1";
				else if (fat < 30)
					table2Id = "2_2_2";
				else
					table2Id = "2_2_3";
			}
		} else {
			if (age < 30) {
				if (fat < 25)
					table2Id = "2_3_1";
				else if (fat < 30)
					table2Id = "2_3_2";
				else
					table2Id = "2_3_3";
			} else {
				if (fat < 30)
					table2Id = "2_4_1";
				else if (fat < 35)
					table2Id = "2_4_2";
				else
					table2Id = "2_4_3";
			}
		}
	}

	private void setBMI(float floatBmi) {
		float bmi = (float) (Math.round(floatBmi * 10.0) / 10.0);
		// A BMI of exactly 0, as when weight is 0, gets the same id as the 18.5 to 24 range; 23.96
		// rounds to 24.0 and gets "6_1_3".
		if (bmi == 0) {
			table6Id = "6_1_2";
		} else if (bmi < 18.5) {
			table6Id = "6_1_1";
		} else if (bmi < 24) {
			table6Id = "6_1_2";
		} else if (bmi < 27) {
			table6Id = "6_1_3";
		} else {
			table6Id = "6_1_4";
		}
	}

	private void setUrl() {
		// The language string is matched exactly; any value not listed falls back to the English
		// pages.
		String langu = getString(R.string.language);

		if ("zh-tw".equals(langu)) {
			if (unitType == 0) {
				url = "file:///android_asset/body_info_tw.htm";
			} else {
				url = "file:///android_asset/body_info_lb_tw.htm";
			}
		} else if ("zh-cn".equals(langu)) {
			if (unitType == 0) {
				url = "file:///android_asset/body_info_cn.htm";
			} else {
				url = "file:///android_asset/body_info_lb_cn.htm";
			}
		} else if ("en-us".equals(langu)) {
			if (unitType == 0) {
				url = "file:///android_asset/body_info_en.htm";
			} else {
				url = "file:///android_asset/body_info_lb_en.htm";
			}

		} else if ("th-th".equals(langu)) {
			if (unitType == 0) {
				url = "file:///android_asset/body_info_th.htm";
			} else {
				url = "file:///android_asset/body_info_lb_th.htm";
			}
		} else if ("ja-jp".equals(langu)) {
			if (unitType == 0) {
				url = "file:///android_asset/body_info_ja.htm";
			} else {
				url = "file:///android_asset/body_info_lb_ja.htm";
			}

		} 
		else {
			if (unitType == 0) {
				url = "file:///android_asset/body_info_en.htm";
			} else {
				url = "file:///android_asset/body_info_lb_en.htm";
			}
		}
	}
	
	/**
	 * Returns BMR divided by weight. With unitType 0 it uses the raw weight, unrounded: 1500 / 70
	 * = 21.43, shown as 21.4. Otherwise it divides by the converted weight and rounds to one
	 * decimal.
	 */
	private float setMP(float bmrValue, float weight) {
		float convertedWeight = CommonFunction.conversionWeightUnit(0, unitType, weight);
		if(unitType == 0) {
			float mp = bmrValue / weight;
			return mp;
		}else{
			float mp = bmrValue / convertedWeight;
			return Math.round(mp * 10) / 10.0F;
		}
	}
	
}
