/*
 * Shows the nutrition breakdown of one meal. onCreate registers a broadcast receiver, sizes the
 * scroll view to the screen, reads the meal id from the intent and asks a background service for
 * that meal's details. When a matching broadcast arrives, the receiver closes the progress dialog
 * and then either leaves with a toast or reads the meal's MealCalorieData from dbHelper.
 * showCalorieDetail then turns that data into label/value rows for a ListView. The receiver is
 * registered on the application context, so onDestroy must unregister it from that same context.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.service.GetDietCalorieDetailService;
import com.zendarel.utility.MainActivity;

import java.util.ArrayList;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.MealCalorieData;
import tw.com.lanleto.R;

public class CalorieDetailActivity extends MainActivity {
	/**
	 * Intent action the receiver is filtered on; a broadcast with this action must carry a
	 * "result" string extra, because onReceive reads it.
	 */
	public final static String GetDietCalorieDetailServiceCode = "WowGoHealth_GET_DIET_CALORIE_DETAILSERVICE";
	
	private ListView listView;
	private TextView tvComment;
	private ProgressDialog progressDialog;
	/**
	 * Id from the "MealId" extra, or -1 when absent; it is sent to the service as "dietId" and
	 * used again to load the stored meal once the broadcast arrives.
	 */
	private int intMealId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean showTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.meal_history_calorie_detail);
		initTitleBarWithBackBtn(showTitleBar, getString(R.string.meal_history_calorie_detail));
		IntentFilter intentfilter = new IntentFilter(GetDietCalorieDetailServiceCode);
        intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before getDietCalorieDetailService starts the request, so a reply cannot
        // arrive before anything is listening.
        ContextCompat.registerReceiver(
                getApplicationContext(),
                onGetDietCalorieDetailService,
                intentfilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        
		tvComment = (TextView)findViewById(R.id.tvComment);
		listView = (ListView)findViewById(R.id.listView);
		
		// Margins come from the screen width in dp minus 115, converted back to pixels. For
		// example, 1080 px at density 3 is 360 dp, minus 115 gives 245 dp, which is 735 px, so the
		// left margin is 91 px and the right is 49 px.
		float marginFactor = 115;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double margin = dm.widthPixels/dm.density-marginFactor;
		margin = margin*dm.density;
		View view = findViewById(R.id.scrollView);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		// Only the left and right margins change; the top and bottom margins from the layout are
		// kept.
		params.setMargins((int)(margin/8), params.topMargin, (int)(margin/15), params.bottomMargin);
		view.setLayoutParams(params);
		
		intMealId = getIntent().getIntExtra("MealId", -1);
		getDietCalorieDetailService(intMealId);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        
        // The dialog is modal and is otherwise closed only by the receiver, so it is cancelled
        // here when the screen leaves the foreground.
        if(progressDialog != null && progressDialog.isShowing())
        	progressDialog.cancel();
    }
	
	@Override
    public void onDestroy() {
        // Must use the application context because the receiver was registered on it, not on the
        // activity.
        getApplicationContext().unregisterReceiver(onGetDietCalorieDetailService);
		super.onDestroy();
	}
	
	@Override
    protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
    }
	
	private final BroadcastReceiver onGetDietCalorieDetailService = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			
			String result = intent.getStringExtra("result");
			// Any result other than "0" is treated as a failed request: a toast is shown and the
			// screen closes, leaving no empty detail list.
			if (!result.equals("0")) {
				Toast.makeText(getApplicationContext(), R.string.network_not_stable, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The broadcast carries only a status, so the meal data is read from the local
				// database by the same id that was requested.
				MealCalorieData data = dbHelper.getMealCalorieData(intMealId);
				showCalorieDetail(data);
			}
		}
	};
	
	public void showCalorieDetail(MealCalorieData data) {
		// When no data is stored for the meal, the list stays empty and the comment text keeps its
		// layout default.
		if (data != null) {
			if (data._Feedback != null)
				tvComment.setText(data._Feedback);
			
			SharedPreferences sharepPreferences = getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
			int weightUnit = sharepPreferences.getInt("weightUnit", 0);
			String strKcal = getString(R.string.kcal);
			String strServing = getString(R.string.meal_history_calorie_share);
			// A stored weightUnit of 0, which is also the default, selects the gram label; any
			// other value selects the lb label.
			String strWeightUnit = getString(weightUnit==0 ? R.string.gram : R.string.lb);
			String strHeat = data._Heat + " " + strKcal;
			String strMainFood = data._MainFood + " " + strServing;
			String strProteinLow = data._ProteinLow + " " + strServing;
			String strProteinMid = data._ProteinMid + " " + strServing;
			String strProteinHigh = data._ProteinHigh + " " + strServing;
			float sugar = (float)data._Sugar;
			// Only unit 1 changes the number: the value goes through
			// CommonFunction.conversionWeightUnit from unit 0 to unit 1 and is then divided by
			// 1000. Other units show the raw value.
			if (weightUnit == 1)
				sugar = CommonFunction.conversionWeightUnit(0, weightUnit, sugar)/1000;
			String strSugar = sugar + " " + strWeightUnit;
			String strFruits = data._Fruits + " " + strServing;
			String strVegetables = data._Vegetables + " " + strServing;
			String strOil = data._Oil + " " + strServing;
			String strMilkLow = data._MilkLow + " " + strServing;
			String strMilkFull = data._MilkFull + " " + strServing;
			String strMilkSkim = data._MilkSkim + " " + strServing;
			
			// Each row is a two-element array, {label, value}; the adapter reads index 0 and index
			// 1, and the order added here is the order shown.
			ArrayList<String[]> list = new ArrayList<String[]>();
			list.add(new String[]{getString(R.string.meal_history_calorie_heat), strHeat});
			list.add(new String[]{getString(R.string.meal_history_calorie_mainfood), strMainFood});
			list.add(new String[]{getString(R.string.meal_history_calorie_proteinlow), strProteinLow});
			list.add(new String[]{getString(R.string.meal_history_calorie_proteinmid), strProteinMid});
			list.add(new String[]{getString(R.string.meal_history_calorie_proteinhigh), strProteinHigh});
			list.add(new String[]{getString(R.string.meal_history_calorie_sugar), strSugar});
			list.add(new String[]{getString(R.string.meal_history_calorie_fruits), strFruits});
			list.add(new String[]{getString(R.string.meal_history_calorie_vegetables), strVegetables});
			list.add(new String[]{getString(R.string.meal_history_calorie_oil), strOil});
			list.add(new String[]{getString(R.string.meal_history_calorie_milklow), strMilkLow});
			list.add(new String[]{getString(R.string.meal_history_calorie_milkfull), strMilkFull});
			list.add(new String[]{getString(R.string.meal_history_calorie_milkskim), strMilkSkim});
			
			ListItemAdapter adapter = new ListItemAdapter(this, R.layout.meal_history_calorie_detail_item, list);
			listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Adapter for the {label, value} rows. It inflates the item layout and fills its tvName and
	 * tvValue fields.
	 */
	private static class ListItemAdapter extends ArrayAdapter<String[]>{
		private final Context mContext;
	    private final int mLayoutResourceID;
	    private final List<String[]> mListItems;
	    
		public ListItemAdapter(Context context, int layoutResourceID, List<String[]> list) {
			super(context, layoutResourceID, list);
			mContext = context;
			mLayoutResourceID = layoutResourceID;
			mListItems = list;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewItem = convertView;
			Holder holder = null;
			// New rows are inflated once and keep their TextViews in a Holder tag. Recycled rows
			// reuse that tag, so findViewById runs only once per inflated view.
			if (viewItem == null) {
				LayoutInflater infalter = LayoutInflater.from(mContext);
				viewItem = infalter.inflate(mLayoutResourceID, null);
				holder = new Holder();
				holder.tvName = (TextView)viewItem.findViewById(R.id.tvName);
				holder.tvValue = (TextView)viewItem.findViewById(R.id.tvValue);
				viewItem.setTag(holder);
			} else {
				holder = (Holder)viewItem.getTag();
			}
			
			holder.tvName.setText(mListItems.get(position)[0]);
			holder.tvValue.setText(mListItems.get(position)[1]);
			
			return viewItem;
		}
		
		private static class Holder {
			TextView tvName;
			TextView tvValue;
		}
    }
	
	/**
	 * Starts GetDietCalorieDetailService only when commonfun reports a connection. With no
	 * connection, a toast is shown and the screen closes at once, because no reply would ever
	 * come.
	 */
	private void getDietCalorieDetailService(int dietId){
		boolean isWifi = commonfun.haveInternet(this);
		if (isWifi){
			// The indeterminate dialog stays up until the receiver or onStop cancels it.
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true);
			Intent intent = new Intent();
			intent.setClass(this, GetDietCalorieDetailService.class);
			intent.putExtra("dietId", dietId);
			startService(intent);
		}else{
			Toast.makeText(getApplicationContext(), R.string.network_not_connect, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
}
