/*
 * Base view that holds what views extending it share: colours read from resources once in the
 * constructor, a one-dip unit size, a 40-dip bottom band, a reused Paint and Rect, and the current
 * time range and displayed item. Static helpers choose the date pattern for a range and print
 * whole numbers without a fraction, and getValueUnit picks the unit text for the displayed item.
 * No drawing happens in this class itself.
 */
package com.meldarix.ecgbox.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import com.meldarix.ecgbox.ui.HeartRhythmChartActivity.VIEW_POINT;
import com.meldarix.ecgbox.ui.HeartRhythmChartActivity.VIEW_RANGE;

import java.text.SimpleDateFormat;
import java.util.Locale;

import tw.com.lanleto.R;

public class ChartView extends View {
	/** Value 字型的色彩 **/
	protected int m_intTextColorValue;
	/** 字型的深灰色色彩 **/
	protected int m_intTextColorDarkGray;
	/** 字型的代表當日 **/
	protected int m_intTextColorCurrentDate;
	/** 字型灰色的色彩 **/
	protected int m_intTextColorGray;
	/** 區塊的色彩 **/
	protected int m_intBlockColor;
	/** 分割線的色彩 **/
	protected int m_intDividerLineColor;
	/** 指標線的色彩 **/
	protected int m_intIndicatorLineColor;

	/**
	 * These three formats are static and shared by every instance, and SimpleDateFormat is not
	 * thread-safe, so use them from one thread only, such as the UI thread.
	 */
	public static final SimpleDateFormat dayFormat = new SimpleDateFormat("HH:mm", Locale.US); // 24小時制
	public static final SimpleDateFormat weeklyFormat = new SimpleDateFormat("MM/dd", Locale.US);
	public static final SimpleDateFormat monthFormat = new SimpleDateFormat("dd", Locale.US);

	/**
	 * Holds pixels per dip on this display; at a density of 2.0, for example, the 40-dip bottom
	 * height becomes 80 px.
	 */
	protected float m_fUnitSize;
	protected float m_fBottomHeight;

	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
	protected Rect rect = new Rect();
	protected Context mContent;

	/** 時間範圍 **/
	protected VIEW_RANGE mViewRange = VIEW_RANGE.DAY;
	/** 顯示項目 **/
	protected VIEW_POINT mViewPoint = VIEW_POINT.HR_TREND;
	protected boolean redraw = false;

	protected Rect bounds = new Rect();

	public ChartView(Context context) {
		super(context);

		mContent = context;

		m_fUnitSize = dipToPixels(mContent, 1);
		m_fBottomHeight = 40 * m_fUnitSize;

		m_intTextColorValue = mContent.getResources().getColor(R.color.ecg_trend_text_value_color);
		m_intTextColorDarkGray = mContent.getResources().getColor(R.color.ecg_trend_text_dark_gray);
		m_intTextColorCurrentDate = mContent.getResources().getColor(R.color.ecg_trend_text_current_date);
		m_intTextColorGray = mContent.getResources().getColor(R.color.ecg_trend_text_gray);
		m_intBlockColor = mContent.getResources().getColor(R.color.ecg_trend_block);
		m_intDividerLineColor = mContent.getResources().getColor(R.color.ecg_trend_line_divider);
		m_intIndicatorLineColor = mContent.getResources().getColor(R.color.ecg_trend_line_indicator);
	}

	public VIEW_RANGE getViewRange() {
		return mViewRange;
	}

	public void setViewRange(VIEW_RANGE value) {
		mViewRange = value;
	}

	public VIEW_POINT getViewPoint() {
		return mViewPoint;
	}

	public void setViewPoint(VIEW_POINT value) {
		mViewPoint = value;
	}

	protected void setPaint(Paint pPaint, int color) {
		pPaint.setColor(color);
	}

	/**
	 * Whole values print without a fraction through the long cast, so 72.0 gives "72", while 72.5
	 * keeps Java's double text "72.5".
	 */
	public static String doubleTrans(double x) {
		if (Math.round(x) - x == 0) {
			return String.valueOf((long) x);
		}
		return x + "";
	}

	/**
	 * Returns null if the range matches none of the three handled cases.
	 */
	protected static SimpleDateFormat getDateFormat(VIEW_RANGE viewRange) {
		SimpleDateFormat tempDateFormat = null;
		switch (viewRange) {
		case DAY:
			tempDateFormat = dayFormat;
			break;
		case WEEKLY:
			tempDateFormat = weeklyFormat;
			break;
		case MOTH:
			tempDateFormat = monthFormat;
			break;
		}
		return tempDateFormat;
	}

	/**
	 * Only the heart-rate trend and vitality age items have a unit; any other item yields null.
	 */
	protected String getValueUnit(VIEW_POINT viewPoint) {
		String valueUnit = null;
		switch (viewPoint) {
		case HR_TREND:
			valueUnit = mContent.getString(R.string.ecg_hr_unit);
			break;
		case VITALITY_AGE:
			valueUnit = mContent.getString(R.string.ecg_vitality_age_unit);
			break;
		}
		return valueUnit;
	}

	/**
	 * Converts dips to pixels using the display density of the given context's resources.
	 */
	public float dipToPixels(Context mContext, float dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, mContext.getResources().getDisplayMetrics());
	}
}
