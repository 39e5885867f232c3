/*
 * Shows the stored figure image of one breath-training record. The record id comes from the "id"
 * intent extra, the record is loaded from the local breath-record data source, and its image bytes
 * are decoded, enlarged three times and placed in the image view; the title bar's back button
 * triggers normal back navigation.
 */
package com.meldarix.ecgbox.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.meldarix.ecgbox.database.ECGBreathRecordDataSource;
import com.meldarix.ecgbox.utility.BaseActivity;

import tw.com.lanleto.R;

public class BreathTrainingDetailActivity extends BaseActivity{
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_breath_training_detail);

        initTitleBarWithBackBtn(
                customTitle,
                getString(R.string.ecg_breathing_training_calendar_title)
        );

        Intent intent=getIntent();
        // When the extra is absent, -1 is used and passed to the lookup unchanged.
        int id = intent.getIntExtra("id",-1);

        final byte[] figureImg = new ECGBreathRecordDataSource(getApplicationContext()).getECGBreathRecordByRecordId(id).getFigureImg();
        if(figureImg!=null) {
            final Bitmap bmp = BitmapFactory.decodeByteArray(figureImg, 0, figureImg.length);
            // Scaling uses a factor of 3 with filtering off, so pixel edges stay hard; for
            // example, a 100x40 figure becomes 300x120.
            Bitmap bitmapOrig = Bitmap.createScaledBitmap(bmp,bmp.getWidth() * 3, bmp.getHeight() * 3, false);
            ((ImageView) findViewById(R.id.iv_figure_img)).setImageBitmap(bitmapOrig);

        }
    }

	@Override
	protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
	}
}
