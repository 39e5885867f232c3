/*
 * Shows the stored results of one composite ECG index measurement, picked by the "indexId" intent
 * extra. It reads the composite entry and the per-index results from two data sources, and
 * ECGIndexDataBuilder turns them into display rows. ECGIndexResultViewHelper then adds those rows
 * to a linear layout. A horizontal fling or the title back button returns to IndexHistoryActivity.
 * Sharing stacks the time label over the scrolled result into one PNG and hands its Uri to a share
 * action.
 */
package com.meldarix.ecgbox.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.meldarix.ecgbox.database.ECGIndexResultDataEntity;
import com.meldarix.ecgbox.database.ECGIndexResultDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;
import com.meldarix.ecgbox.utility.BaseActivity;
import com.meldarix.ecgbox.utility.ECGIndexDataBuilder;
import com.meldarix.ecgbox.utility.ECGIndexResultViewHelper;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import tw.com.lanleto.R;

/**
 * 單筆型指標歷史紀錄Activity.
 */

public class IndexDetailRecordActivity extends BaseActivity {
    private static final String TAG = IndexDetailRecordActivity.class.getSimpleName();
    /**
     * Intent extra keys that the caller must use when starting this activity.
     */
    public static final String key_recordTime = "recordTime";
    public static final String key_indexId = "indexId";
    public static final String key_memo = "memo";

    private LinearLayout ll_index_result = null;
    private TextView tv_index_record_time = null;
    private TextView tv_index_displayName = null;

    private View ll_ecg_name_intro;
    /**
     * Chooses a different name display and is passed on to the intro text and the result view
     * helper.
     */
    private boolean isWangDoctor = false;
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isShow_iv_unsync = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_index_detail);

        // Decided from the parent serial number in dbHelper, matched against two fixed values.
        isWangDoctor = "9ab741b0".equals(dbHelper.getParentSerialNo()) || "1431d53a".equals(dbHelper.getParentSerialNo());

        // The title bar shows the index title and enables share, which goes to goToShare.
        initTitleBar(isShow_iv_unsync, getString(R.string.ecg_six_index), "", false, false, false, true, true);

        findView();

        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                float x1 = e1.getX();
                float x2 = e2.getX();
                // A fling that is mostly vertical is left for scrolling and not consumed.
                if (Math.abs(velocityY) > Math.abs(velocityX)) {
                    // 手勢為上下的方向 忽略
                    return false;
                }
                // Either direction with more than 200 pixels of horizontal travel goes back to
                // history; for example, from x=50 to x=300 gives 250 and triggers it.
                if (Math.abs(x2 - x1) > 200) {
                    if (x2 - x1 > 0) {
                        turnToIndexHistoryActivity();
                    } else {
                        turnToIndexHistoryActivity();
                    }
                }
                return true;
            }
        });

        // The frame's touch listener feeds the same detector so flings there are also seen.
        View v = findViewById(R.id.frameLayout);
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // 旗標為第一次存取設定檔IntroClick為true
        SharedPreferences settings = getSharedPreferences("Intro", MODE_PRIVATE);
        // Writes IntroClick as true to the "Intro" preferences every time this screen opens.
        settings.edit().putBoolean("IntroClick", true).apply();

        // 設定顯示結果的內容
        String recordTime = getIntent().getStringExtra(key_recordTime);
        tv_index_record_time.setText(recordTime);
        String indexId = getIntent().getStringExtra(key_indexId);
        String memo = getIntent().getStringExtra(key_memo);

        if (isWangDoctor) {
            try {
                // In this mode the memo extra is expected to be JSON with a "nickName" field. A
                // parse failure is only logged, and the label stays unchanged.
                JSONObject jsonObj = new JSONObject(memo);
                String nickName = jsonObj.getString("nickName");

                tv_index_displayName.setText(nickName);
                tv_index_displayName.setGravity(Gravity.NO_GRAVITY);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tv_index_displayName.setGravity(4);

        }

        // The memo is passed on so the builder can add it to the result rows.
        setListData(indexId, memo);

        // ecg說明
        ll_ecg_name_intro = findViewById(R.id.ecg_name_intro);
        String key_number = getIntent().getStringExtra("key_value");
        // Intro text is shown only when the caller supplied the "key_value" extra.
        if (key_number != null) showIntroText(key_number, isWangDoctor, ll_ecg_name_intro);

    }

    /**
     * Every touch reaches the fling detector before normal dispatch, so flings work over child
     * views too.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        turnToIndexHistoryActivity();
    }

    /**
     * The image is built only once the result view has been laid out with a non-zero size.
     */
    @Override
    protected void goToShare(View v) {
        super.goToShare(v);

        ScrollView sv_index_result = findViewById(R.id.sv_index_result);
        int w1 = sv_index_result.getWidth();
        int h1 = sv_index_result.getHeight();
        if (w1 > 0 && h1 > 0) {
            tv_index_record_time.setDrawingCacheEnabled(true);
            Bitmap b1 = Bitmap.createBitmap(tv_index_record_time.getDrawingCache());
            tv_index_record_time.setDrawingCacheEnabled(false);

            Bitmap b2 = CommonFunction.getViewBitmap(this, sv_index_result);
            // The output is as wide as the wider bitmap and as tall as both together, and each
            // part is centred. For example, a 300×40 label over a 720×1200 result gives a 720×1240
            // image, with the label drawn at x=210.
            int b3w = Math.max(b1.getWidth(), b2.getWidth());
            int b3h = b1.getHeight() + b2.getHeight();
            Bitmap bitmapResult = Bitmap.createBitmap(b3w, b3h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapResult);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(b1, ((b3w - b1.getWidth()) / 2f), 0, null);
            canvas.drawBitmap(b2, ((b3w - b2.getWidth()) / 2f), b1.getHeight(), null);

            File txtFile = CommonFunction.saveBmpToInternal(this, bitmapResult, "ECG_Index_Result.png");
            if (txtFile != null) {
                Uri txtUri;
                // Below API 23 a plain file Uri is used; from 23 on, the Uri comes from the
                // FileProvider authority.
                if (Build.VERSION.SDK_INT < 23) txtUri = Uri.fromFile(txtFile);
                else
                    txtUri = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", txtFile);
                CommonFunction.shareCheckResult(this, txtUri);
            }
        }
    }

    /**
     * 將與UI有關的內容放到這裡連結起來.
     */

    private void findView() {
        try {
            ll_index_result = findViewById(R.id.ll_index_result);
            tv_index_record_time = findViewById(R.id.tv_index_detail_recordTime);
            tv_index_displayName = findViewById(R.id.tv_index_detail_displayName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 回到單筆型指標歷史紀錄Activity.
     */

    private void turnToIndexHistoryActivity() {
        // Finishing this screen keeps detail screens from stacking behind the history screen.
        Intent intent = new Intent();
        intent.setClass(this, IndexHistoryActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 設定內容List.
     *
     * @param _indexId 指標ID
     * @param memo     日誌
     */

    private void setListData(String _indexId, String memo) {
        ECGMeasCompositeIndexDataSource dsMCI = new ECGMeasCompositeIndexDataSource(getApplicationContext());
        // Integer.parseInt throws when the indexId extra is missing or not numeric.
        ECGMeasCompositeIndexDataEntity entryMCI = dsMCI.getMeasCompositeIndexDataByIndexID(Integer.parseInt(_indexId));

        ECGIndexResultDataSource dsIR = new ECGIndexResultDataSource(getApplicationContext());
        Map<Integer, ECGIndexResultDataEntity> mapIndexResults = dsIR.getIndexResultDataByIndexID(Integer.parseInt(_indexId));


        // When either lookup returns nothing, the layout is left empty.
        if (entryMCI == null || mapIndexResults == null) return;

        ECGIndexDataBuilder builder = new ECGIndexDataBuilder();
        // The builder steps run in order on one builder and add the composite, RR spread, heart
        // rate and age, and per-index rows before build returns them.
        List<Map<String, String>> listIndexResult =
                builder.setMeasCompositeIndexData(entryMCI)
                        .setRRSpreadData(entryMCI, 35)
                        .setHrAndAgeData(entryMCI)
                        .setIndexResultData(mapIndexResults, memo)
                        .build();

        // An empty row list adds no views.
        if (listIndexResult.size() == 0) return;

        int spreadSize = listIndexResult.size();

        // The current user's birthday is passed to the view helper along with the two flags.
        String birthday = dbHelper.getBirthdayInUserTable(userinfo.getUserId());

        // Always false here, so the helper is built with that flag off.
        boolean isDrogeAndSoweble = false;

        ECGIndexResultViewHelper viewHelper = new ECGIndexResultViewHelper(this,
                birthday, isWangDoctor, isDrogeAndSoweble);
        viewHelper.addResultViewToLinearLayout(ll_index_result, listIndexResult);
    }
}
