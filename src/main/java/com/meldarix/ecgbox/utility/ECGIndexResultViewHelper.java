/*
 * Builds the stacked ECG result cards inside a LinearLayout from a list of string maps, where each
 * map's ContentType entry picks the card kind. addResultViewToLinearLayout clears the layout,
 * sends each map to one of four inflating builders and inserts 8 dp spacer views between cards.
 * Index cards get a 0–100 marker position from one of two helpers, one for built-in indexes and
 * one for custom ones, and place the marker after layout with a posted runnable. Tappable areas
 * all call showIntroDialog with a numeric code, which opens one of two activities depending on the
 * isNew flag and a stored preference. The user's age, the flags and the Traditional Chinese
 * Resources are fixed at construction and shared by every builder.
 */
package com.meldarix.ecgbox.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;
import com.meldarix.ecgbox.ui.HeartRhythmNewActivity;
import com.meldarix.ecgbox.ui.IndexDetailRecordActivity;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import tw.com.lanleto.R;

public class ECGIndexResultViewHelper {
    /**
     * Keys shared with whoever fills the result maps: measComposite_type is a value of the
     * ContentType entry, and the other constants in this group name entries inside a map of that
     * type.
     */
    public static final String measComposite_type = "measComposite";
    public static final String measComposite_SDNN = "SDNN";
    public static final String measComposite_LF = "LF";
    public static final String measComposite_HF = "HF";
    public static final String measComposite_LF_HF = "LF_HF";
    public static final String measComposite_LF_Percent = "LF_Percent";
    public static final String measComposite_ansType = "ansType";

    /**
     * Type value and entry keys for the RR spread card, read by addRRSpreadView.
     */
    public static final String rrSpread_type = "rrSpread";
    public static final String rrSpread_value = "rrSpread_value";
    public static final String rrSpread_standard = "rrSpread_standard";
    public static final String rrSpread_IHB = "rrSpread_IHB";

    /**
     * Type value and entry keys for the heart rate and age card, read by addHrAndAgeView.
     */
    public static final String hrAndAge_type = "hr_age";
    public static final String hrAndAge_hr = "hr";
    public static final String hrAndAge_age = "age";

    /**
     * Type value and entry keys for index result cards, read by addIndexResultView and its two
     * helpers.
     */
    public static final String indexResult_type = "indexResult";
    public static final String indexResult_indexId = "indexId";
    public static final String indexResult_indexName = "indexName";
    public static final String indexResult_isCustom = "isCustom";
    public static final String indexResult_indexValue = "indexValue";
    public static final String indexResult_indexResultName = "indexResultName";
    public static final String indexResult_indexUnit = "indexUnit";

    @SuppressWarnings("SpellCheckingInspection")
    public static final String contentType = "ContentType";

    private final Context mContext;

    /**
     * Resources resolved for Locale.TAIWAN, passed to ECGResourcesHelper when a built-in index's
     * result name is mapped to a resource id, so that lookup does not depend on the device locale.
     */
    private final Resources chineseResources;

    /**
     * Computed once from the birthday string and compared with the index age in addHrAndAgeView.
     */
    private final int userAge;

    /**
     * Switches several display variants: the Chinese label row and arrow icons in the HRV card,
     * the "(<n%)" standard format in the RR spread card and the age title string.
     */
    private final boolean isWangDoctor;

    /**
     * Chooses which activity showIntroDialog starts.
     */
    private final boolean isNew;

    /**
     * Used only to convert the spacer height from dp to pixels.
     */
    private final CommonFunction commonFunction = new CommonFunction();

    /**
     * Every setting is captured here and never updated, so a different birthday or different flags
     * need a new helper instance.
     */
    public ECGIndexResultViewHelper(Context ct, String userBirthday, boolean isWang, boolean isNewSF) {
        this.mContext = ct;
        userAge = CommonFunction.getAgeByBirthday(userBirthday);
        isWangDoctor = isWang;
        // 更新語言 以中文呈現
        chineseResources = getChineseResources(ct);
        isNew = isNewSF;
    }

    /**
     * Copies the current configuration instead of changing it, so the passed context keeps its own
     * locale; createConfigurationContext returns a separate context whose Resources resolve
     * strings for Locale.TAIWAN.
     */
    private Resources getChineseResources(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(Locale.TAIWAN);
        context = context.createConfigurationContext(configuration);
        return context.getResources();
    }

    /**
     * Rebuilds the layout from scratch on each call, so repeated calls do not stack cards; list
     * order is display order. Example: [measComposite, indexResult, indexResult] gives spacer, HRV
     * card, spacer, index card 1, spacer, index card 2, spacer.
     */
    public void addResultViewToLinearLayout(LinearLayout contentLayout, List<Map<String, String>> resultValueList) {
        contentLayout.removeAllViews();
        contentLayout.setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Returns with the layout left empty if no inflater is available.
        if (inflater == null) {
            return;
        }

        // Counts only indexResult maps, starting at 1, so card backgrounds alternate among index
        // cards whatever other card types lie between them.
        int resultIndex = 0;
        for (Map<String, String> item : resultValueList) {
            String contentType = item.get(ECGIndexResultViewHelper.contentType);

            // Only the HRV card also gets a spacer in front, so it sits between two gaps.
            if (ECGIndexResultViewHelper.measComposite_type.equals(contentType)) {
                addSpaceView(contentLayout); // 加入一個空白分隔 View.
                addMeasCompositeView(inflater, contentLayout, item);
                addSpaceView(contentLayout); // 加入一個空白分隔 View.
            } else if (ECGIndexResultViewHelper.rrSpread_type.equals(contentType)) {
                addRRSpreadView(inflater, contentLayout, item);
                addSpaceView(contentLayout); // 加入一個空白分隔 View.
            } else if (ECGIndexResultViewHelper.hrAndAge_type.equals(contentType)) {
                addHrAndAgeView(inflater, contentLayout, item);
                addSpaceView(contentLayout); // 加入一個空白分隔 View.
            } else if (ECGIndexResultViewHelper.indexResult_type.equals(contentType)) {
                resultIndex++;
                addIndexResultView(inflater, contentLayout, item, resultIndex);
                addSpaceView(contentLayout); // 加入一個空白分隔 View.
            }
        }
    }

    /**
     * These fields hold views of the most recently built HRV card; each addMeasCompositeView call
     * replaces them.
     */
    private LinearLayout state_label;
    private ImageView image_ecg_index_LF_state;
    private ImageView image_ecg_index_HF_state;
    private ImageView image_ecg_index_LFPercent_state;
    /**
     * Ten tappable text views: slots 0–4 are the value fields and 5–9 the matching labels, both
     * ordered SDNN, LF, LF%, HF, LF/HF.
     */
    private TextView[] introText = new TextView[5 * 2];

    /**
     * 加入心率變異度 TextView
     */
    private void addMeasCompositeView(LayoutInflater inflater, ViewGroup contentLayout, Map<String, String> resultValue) {
        // Inflated with the parent for layout params but not attached; the view is added at the
        // end, once every field is filled.
        View myView = inflater.inflate(R.layout.ecg_index_result_item_meas_composite, contentLayout, false);
        LinearLayout ll_meas_composite_chinese_label = (LinearLayout) myView.findViewById(R.id.ll_meas_composite_chinese_label);
        TextView tv_ecg_index_SDNN = (TextView) myView.findViewById(R.id.tv_ecg_index_SDNN);
        introText[0] = (TextView) myView.findViewById(R.id.tv_ecg_index_SDNN);
        TextView tv_ecg_index_LF = (TextView) myView.findViewById(R.id.tv_ecg_index_LF);
        introText[1] = (TextView) myView.findViewById(R.id.tv_ecg_index_LF);
        TextView tv_ecg_index_LFPercent = (TextView) myView.findViewById(R.id.tv_ecg_index_LFPercent);
        introText[2] = (TextView) myView.findViewById(R.id.tv_ecg_index_LFPercent);
        TextView tv_ecg_index_HF = (TextView) myView.findViewById(R.id.tv_ecg_index_HF);
        introText[3] = (TextView) myView.findViewById(R.id.tv_ecg_index_HF);
        TextView tv_ecg_index_LF_HF = (TextView) myView.findViewById(R.id.tv_ecg_index_LF_HF);
        introText[4] = (TextView) myView.findViewById(R.id.tv_ecg_index_LF_HF);

        introText[5] = (TextView) myView.findViewById(R.id.tv_sdnn);
        introText[6] = (TextView) myView.findViewById(R.id.tv_lf);
        introText[7] = (TextView) myView.findViewById(R.id.tv_lf_percent);
        introText[8] = (TextView) myView.findViewById(R.id.tv_hf);
        introText[9] = (TextView) myView.findViewById(R.id.tv_lfhf);

        // i % 5 gives a value and its label the same intro code, e.g. introText[1] (LF value) and
        // introText[6] (LF label) both open code 1; the copy into finalI is needed because a
        // lambda can only capture effectively final locals.
        for (int i = 0; i < introText.length; i++) {
            int finalI = i % 5;
            introText[i].setOnClickListener(v -> showIntroDialog(finalI));
        }
        // The language string follows the resource locale; the Chinese label row shows only when
        // isWangDoctor is set and that string is zh-tw or zh-cn, otherwise it is INVISIBLE and
        // still takes up its space.
        String lan = mContext.getString(R.string.language);
        boolean flag = isWangDoctor && ("zh-tw".equals(lan) || "zh-cn".equals(lan));
        ll_meas_composite_chinese_label.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);

        tv_ecg_index_SDNN.setText(resultValue.get(ECGIndexResultViewHelper.measComposite_SDNN));
        tv_ecg_index_HF.setText(resultValue.get(ECGIndexResultViewHelper.measComposite_HF));
        tv_ecg_index_LF.setText(resultValue.get(ECGIndexResultViewHelper.measComposite_LF));
        tv_ecg_index_LF_HF.setText(resultValue.get(ECGIndexResultViewHelper.measComposite_LF_HF));
        tv_ecg_index_LFPercent.setText(resultValue.get(ECGIndexResultViewHelper.measComposite_LF_Percent));

        state_label = (LinearLayout) myView.findViewById(R.id.ll_meas_composite_state);
        image_ecg_index_LF_state = (ImageView) myView.findViewById(R.id.image_ecg_index_LF_state);
        image_ecg_index_HF_state = (ImageView) myView.findViewById(R.id.image_ecg_index_HF_state);
        image_ecg_index_LFPercent_state = (ImageView) myView.findViewById(R.id.image_ecg_index_LFPercent_state);

        // All three arrows are made visible first, and each ansType case then hides or re-images
        // the ones it uses; the null check turns a missing ansType into an empty string because
        // switching on a null String throws, and the empty string falls to default.
        String ansType = resultValue.get(ECGIndexResultViewHelper.measComposite_ansType);
        if (isWangDoctor) {
            state_label.setVisibility(View.VISIBLE);
            image_ecg_index_LF_state.setVisibility(View.VISIBLE);
            image_ecg_index_LFPercent_state.setVisibility(View.VISIBLE);
            image_ecg_index_HF_state.setVisibility(View.VISIBLE);
            switch (ansType == null ? "" : ansType) {
                case "1"://亞交感型
                    image_ecg_index_LF_state.setVisibility(View.INVISIBLE);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_up);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_down);
                    break;
                case "2":// 副交感型
                    image_ecg_index_LF_state.setVisibility(View.INVISIBLE);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_up);
                    break;
                case "3"://失調型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_down);
                    break;
                case "4": // 交感型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_up);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_up);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_up);
                    break;
                case "5"://低變異型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_downdown);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_downdown);
                    break;
                // Cases 6A–7B pair up: A variants hide the HF arrow and B variants hide the LF%
                // arrow, with 6 using up arrows and 7 down arrows.
                case "6A"://still 亞交感型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_up);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_up);
                    image_ecg_index_HF_state.setVisibility(View.INVISIBLE);
                    break;
                case "6B"://movement 亞交感型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_up);
                    image_ecg_index_LFPercent_state.setVisibility(View.INVISIBLE);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_up);
                    break;
                case "7A"://still 副交感型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_HF_state.setVisibility(View.INVISIBLE);
                    break;
                case "7B"://movement 副交感型
                    image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_down);
                    image_ecg_index_LFPercent_state.setVisibility(View.INVISIBLE);
                    image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_down);
                    break;
                default:
                    // Any code not listed hides the state label row.
                    state_label.setVisibility(View.INVISIBLE);
                    break;
            }
        } else {
            // Without isWangDoctor the state row is always hidden, whatever ansType holds.
            state_label.setVisibility(View.INVISIBLE);
        }
        contentLayout.addView(myView);
    }

    /**
     * 加入 RR 間隔平均差百分比 TextView
     */
    private void addRRSpreadView(LayoutInflater inflater, ViewGroup contentLayout, Map<String, String> resultValue) {
        // Builds the RR spread card: value with colour, standard in brackets, and an optional
        // regular or irregular pulse row.
        View myView = inflater.inflate(R.layout.ecg_index_result_item_rr_spread, contentLayout, false);
        TextView tv_ecg_index_rrSpread = (TextView) myView.findViewById(R.id.tv_ecg_index_rrSpread);
        TextView tv_ecg_index_rrSpreadStandard = (TextView) myView.findViewById(R.id.tv_ecg_index_rrSpreadStandard);
        String rrSpread = resultValue.get(ECGIndexResultViewHelper.rrSpread_value);
        String rrSpreadStandard = resultValue.get(ECGIndexResultViewHelper.rrSpread_standard);
        String irregularHeartBeat = resultValue.get(ECGIndexResultViewHelper.rrSpread_IHB);
        LinearLayout rrSpreadValueLayout = (LinearLayout) myView.findViewById(R.id.rrSpreadValueLayout);
        // Tapping the value area opens intro code 5, right after the five HRV codes 0–4.
        rrSpreadValueLayout.setOnClickListener(v -> showIntroDialog(5));
        TextView tv_ecg_index_rrSpreadResult = (TextView) myView.findViewById(R.id.tv_ecg_index_rrSpreadResult);
        TextView tv_ecg_index_rrSpreadLabel = (TextView) myView.findViewById(R.id.tv_ecg_index_rrSpreadLabel);
        TextView tv_ecg_index_IHBLabel = (TextView) myView.findViewById(R.id.tv_ecg_index_IHBLabel);
        ImageView iv_ecg_index_age = (ImageView) myView.findViewById(R.id.iv_ecg_index_age);
        LinearLayout rrSpreadResultLayout = (LinearLayout) myView.findViewById(R.id.rrSpreadResultLayout);
        // Runs after the label is laid out. Max width is one eleventh of the screen width minus
        // the some_padding dimension; e.g. on a 1080 px screen with 16 px padding, maxWidth = 98 -
        // 16 = 82 px.
        tv_ecg_index_IHBLabel.post(() -> {
            int windowWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            int maxWidth = (windowWidth / 11) - (int) mContext.getResources().getDimension(R.dimen.some_padding);
            tv_ecg_index_IHBLabel.setMaxWidth(maxWidth);
            tv_ecg_index_IHBLabel.setSingleLine(true);
            tv_ecg_index_IHBLabel.setEllipsize(null);
            // A new Paint measures the label text at each candidate size; it uses the default
            // typeface, so only the text size is matched to the TextView.
            Paint mPaint = new Paint();
            float textWidth;
            float mTextSize = 14;
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, mContext.getResources().getDisplayMetrics()));
            String text = tv_ecg_index_IHBLabel.getText().toString();
            textWidth = mPaint.measureText(text);
            // 縮小字體直到標籤寬度放得下 (最小 10sp)
            while (textWidth > maxWidth && mTextSize > 10) {
                mTextSize -= 1;
                mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, mContext.getResources().getDisplayMetrics()));
                text = tv_ecg_index_IHBLabel.getText().toString();
                textWidth = mPaint.measureText(text);
            }
            // The size found, between 14 and 10 sp, is also applied to the rrSpread label so both
            // labels match; at 10 sp the text may still be wider than maxWidth and is shown
            // single-line without an ellipsis.
            tv_ecg_index_IHBLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
            tv_ecg_index_rrSpreadLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
        });

        //irregularHeartBeat=1 --> 有異常
        if (!irregularHeartBeat.equals("null")) {
            if (irregularHeartBeat.equals("1")) {
                //且脈不整
                tv_ecg_index_rrSpreadResult.setText(mContext.getString(R.string.irregular_pulse));
                iv_ecg_index_age.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rrspread_abnormal_icon));
            } else if (irregularHeartBeat.equals("0")) {
                //且脈整
                tv_ecg_index_rrSpreadResult.setText(mContext.getString(R.string.regular_pulse));
                iv_ecg_index_age.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rrspread_normal_icon));
            }
            rrSpreadResultLayout.setVisibility(View.VISIBLE);
            // Tapping the pulse result row opens intro code 6.
            rrSpreadResultLayout.setOnClickListener(v -> showIntroDialog(6));
        }

        // The colour changes only when both strings parse as integers; a parse failure is printed
        // and the layout's colour stays. With standard 40: value 45 turns red; 35 turns amber (at
        // least 30 and at most 40); 40 is set red and then amber, since both checks pass; 20 keeps
        // the default.
        if (rrSpread != null && rrSpreadStandard != null) {
            try {
                int rrSpreadValue = Integer.parseInt(rrSpread);
                int rrSpreadStandardValue = Integer.parseInt(rrSpreadStandard);

                if (rrSpreadValue >= rrSpreadStandardValue) {
                    tv_ecg_index_rrSpread.setTextColor(Color.RED);
                }
                if (rrSpreadValue >= 30) {
                    if (rrSpreadValue <= rrSpreadStandardValue) {
                        tv_ecg_index_rrSpread.setTextColor(Color.rgb(255, 195, 0));
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        tv_ecg_index_rrSpread.setText(rrSpread + "%");

        //例如：rrSpreadStandard=6 時，王醫師版顯示 (<6%)，其他顯示 (6%)
        String text1 = "(" + rrSpreadStandard + "%" + ")";
        String text2 = "(<" + rrSpreadStandard + "%" + ")";
        if (isWangDoctor)
            tv_ecg_index_rrSpreadStandard.setText(text2);
        else
            tv_ecg_index_rrSpreadStandard.setText(text1);

        contentLayout.addView(myView);
    }

    /**
     * Every tap handler ends here. Codes: 0–4 HRV measures, 5 RR spread, 6 pulse result, 7 age,
     * indexId + 7 for built-in index cards. Nothing opens when "IntroClick" in the "Intro"
     * preferences is false; unset counts as true.
     */
    private void showIntroDialog(int i) {
        Context context = mContext.getApplicationContext();
        SharedPreferences sharedPreferences_Intro = context.getApplicationContext().getSharedPreferences("Intro", Context.MODE_PRIVATE);
        Boolean intro = sharedPreferences_Intro.getBoolean("IntroClick", true);
        if (intro) {
            if (isNew) {
                Intent intent = new Intent(mContext.getApplicationContext(), HeartRhythmNewActivity.class);
                // The code is sent as a string extra named key_value in both branches.
                intent.putExtra("key_value", String.valueOf(i));
                mContext.startActivity(intent);
            } else {
                // The older activity also gets the index id, record time and memo stored in
                // default preferences, each defaulting to an empty string when absent.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                Intent intent = new Intent(mContext.getApplicationContext(), IndexDetailRecordActivity.class);
                intent.putExtra("indexId", sp.getString("ECG_INDEX_ID", ""));
                intent.putExtra("recordTime", sp.getString("ECG_RECORD_TIME", ""));
                intent.putExtra("memo", sp.getString("ECG_MEMO", ""));
                intent.putExtra("key_value", String.valueOf(i));
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * 加入心率與年齡年齡 TextView
     */
    private void addHrAndAgeView(LayoutInflater inflater, ViewGroup contentLayout, Map<String, String> resultValue) {
        // Builds the heart rate and age card; the age text is chosen from the index age compared
        // with userAge.
        View myView = inflater.inflate(R.layout.ecg_index_result_item_hr_age, contentLayout, false);
        TextView tv_ecg_index_hr = (TextView) myView.findViewById(R.id.tv_ecg_index_hr);
        TextView tv_age_label = (TextView) myView.findViewById(R.id.tv_age_label);
        TextView tv_ecg_index_age = (TextView) myView.findViewById(R.id.tv_ecg_index_age);
        TextView tv_ecg_index_age_unit = (TextView) myView.findViewById(R.id.tv_ecg_index_age_unit);
        RelativeLayout ecg_age_layout = (RelativeLayout) myView.findViewById(R.id.ecg_age_layout);
        // Tapping the age area opens intro code 7; built-in index codes start above it at indexId
        // + 7, so index 1 gives 8.
        ecg_age_layout.setOnClickListener(v -> showIntroDialog(7));

        tv_age_label.setText(isWangDoctor ? R.string.ecg_vitality_age_title_wang : R.string.ecg_vitality_age_title);
        tv_ecg_index_hr.setText(resultValue.get(ECGIndexResultViewHelper.hrAndAge_hr));
        // -100 marks a missing age; any parsed value other than -100 counts as present. When it is
        // missing, the age text and unit keep their layout defaults.
        int indexAge = -100;
        String ageStr = resultValue.get(ECGIndexResultViewHelper.hrAndAge_age);
        if (ageStr != null) {
            indexAge = Integer.parseInt(ageStr);
        }
        //根據不同的狀況顯示不同的字串
        if (indexAge != -100) {//存在index age
            // Branches are tried in order. With userAge 40: index age 40 shows the match string;
            // 45 shows "45" with its unit; 28 shows the young string (40 - 28 = 12 > 10); 52 shows
            // the old string (52 - 40 = 12 > 10). With userAge 5 every index age shows the
            // young-ten string, and with userAge 99 any differing age shows the old string.
            if (userAge < 10) {
                //用戶年齡小於10	顯示年輕10歲
                tv_ecg_index_age.setText(R.string.ecg_age_young_ten);
                tv_ecg_index_age_unit.setVisibility(View.GONE);
            } else if (indexAge == userAge)//index age = 用戶年齡
            {
                //顯示符合
                tv_ecg_index_age.setText(R.string.ecg_age_match);
                tv_ecg_index_age_unit.setVisibility(View.GONE);
            } else if (indexAge - userAge <= 10 && userAge <= 98) {
                if (userAge - indexAge <= 10 && userAge >= 10) {
                    //index age 與用戶年齡相差 10 歲以內 顯示 index age
                    tv_ecg_index_age.setText(String.valueOf(indexAge));
                } else {
                    //用戶年齡 - index age > 10 顯示年輕
                    tv_ecg_index_age.setText(R.string.ecg_age_young);
                    tv_ecg_index_age_unit.setVisibility(View.GONE);
                }
            } else {
                //index age - 用戶年齡 > 10 或用戶年齡大於98  顯示比較老
                tv_ecg_index_age.setText(R.string.ecg_age_old);
                tv_ecg_index_age_unit.setVisibility(View.GONE);
            }
        }

        contentLayout.addView(myView);
    }

    /**
     * 加入指標結果 TextView
     */
    private void addIndexResultView(LayoutInflater inflater, ViewGroup contentLayout, Map<String, String> resultValue, int index) {
        // Builds one index card: title, result name, icon, a range bar image and a marker placed
        // along that bar.
        View myView = inflater.inflate(R.layout.ecg_index_result_item_index, contentLayout, false);
        View rl_ecg_index_result_content = myView.findViewById(R.id.rl_ecg_index_result_content);
        TextView tv_ecg_index_title = (TextView) myView.findViewById(R.id.tv_ecg_index_title);
        TextView tv_ecg_index_result = (TextView) myView.findViewById(R.id.tv_ecg_index_result);

        ImageView ivBackground = (ImageView) myView.findViewById(R.id.ivBackground);
        ImageView iv_ecg_index_icon = (ImageView) myView.findViewById(R.id.iv_ecg_index_icon);
        ImageView iv_ecg_index_location = (ImageView) myView.findViewById(R.id.iv_ecg_index_location);
        ImageView iv_ecg_index_range = (ImageView) myView.findViewById(R.id.iv_ecg_index_range);

        // index starts at 1, so odd cards use bg_01 and even cards bg_02.
        int imgResID = (index % 2 == 1) ? R.drawable.ecg_index_item_bg_01 : R.drawable.ecg_index_item_bg_02;
        ivBackground.setImageResource(imgResID);

        // parseBoolean gives false for null or any text other than "true" in any case, so a map
        // without the flag is treated as a built-in index.
        boolean isCustom = Boolean.parseBoolean(resultValue.get(ECGIndexResultViewHelper.indexResult_isCustom));

        float iv_ecg_index_location_x_postion;
        if (isCustom) // Custom index
        {
            iv_ecg_index_location_x_postion = setCustomIndexResultViewAndCalValue(resultValue, tv_ecg_index_title, tv_ecg_index_result, iv_ecg_index_icon, iv_ecg_index_range);
        } else {
            iv_ecg_index_location_x_postion = setOriginIndexResultViewAndCalValue(resultValue, tv_ecg_index_title, tv_ecg_index_result, iv_ecg_index_icon, iv_ecg_index_range, rl_ecg_index_result_content);
        }

        // 變更iv_ecg_index_location 的位置
        float newX = iv_ecg_index_location_x_postion / (float) 100; // 更改成 0.0~1.0 之間的小數點比率
        // Only exact 0 and 1 are pulled in to 0.01 and 0.99; e.g. 73 becomes 0.73 and 100 becomes
        // 0.99.
        if (newX == 1) {
            newX = 0.99f;
        } else if (newX == 0) {
            newX = 0.01f;
        }
        final float finalNewX = newX;

        // The marker stays hidden until the posted runnable has moved it, so it never shows at its
        // layout position.
        iv_ecg_index_location.setVisibility(View.INVISIBLE);
        myView.post(() -> {
            // view 測量完成
            int viewWidth = iv_ecg_index_range.getWidth();
            float rangeXPostion = iv_ecg_index_range.getX();
            // Centres the marker at the chosen fraction of the bar: bar x - half marker width +
            // bar width × fraction. E.g. bar at x = 20 px, 300 px wide, marker 24 px, fraction
            // 0.73: 20 - 12 + 219 = 227 px.
            float nv_ecg_index_location_x_postion = rangeXPostion - (iv_ecg_index_location.getWidth() / (float) 2) + ((float) viewWidth * finalNewX);
            iv_ecg_index_location.setX(nv_ecg_index_location_x_postion);
            iv_ecg_index_location.setVisibility(View.VISIBLE);
        });

        contentLayout.addView(myView);
    }

    /**
     * @param resultValue                    物件
     * @param tv_ecg_index_title             index title TextView.
     * @param tv_ecg_index_result            index 結果 TextView.
     * @param iv_ecg_index_icon              index 小孩 icon ImageView.
     * @param iv_ecg_index_range             index 長條圖 ImageView.
     * @param rl_ecg_index_result_content    index content.
     * @return iv_ecg_index_location_x_postion index 小圓圏圖示 位置 (0~100).
     */
    private float setOriginIndexResultViewAndCalValue(Map<String, String> resultValue, TextView tv_ecg_index_title, TextView tv_ecg_index_result, ImageView iv_ecg_index_icon, ImageView iv_ecg_index_range, View rl_ecg_index_result_content) {
        // Handles the 18 built-in index ids; the returned value is a 0–100 position along the bar
        // and is divided by 100 by the caller.
        int indexId;
        String indexIdStr = resultValue.get(ECGIndexResultViewHelper.indexResult_indexId);
        if (indexIdStr != null) {
            indexId = Integer.parseInt(indexIdStr);
        } else {
            // -100 marks a missing id; it matches no case below, so title, icon and bar keep their
            // layout defaults, and a tap sends code -93.
            indexId = -100;
        }
        // Built-in cards open intro codes from 8 upward, after the fixed codes 0–7.
        rl_ecg_index_result_content.setOnClickListener(v -> showIntroDialog(indexId + 7));
        float floatNum;
        // -100 stands for a missing value; on a two-sided bar it becomes 50 - 100 = -50.
        float iv_ecg_index_location_x_postion = -100;
        String indexValueStr = resultValue.get(ECGIndexResultViewHelper.indexResult_indexValue);
        if (indexValueStr != null) {
            iv_ecg_index_location_x_postion = Float.parseFloat(indexValueStr);
        }
        String indexPositiveName = resultValue.get(ECGIndexResultViewHelper.indexResult_indexResultName);
        if (indexPositiveName != null) {
            indexPositiveName = indexPositiveName.trim();
            // The result name is trimmed before it is looked up in the Traditional Chinese
            // resources.
            tv_ecg_index_result.setText(ECGResourcesHelper.getSixIndexNameResId(chineseResources, indexId, indexPositiveName));
        }
        // Three mappings by id: 1–4, 7–10 and 14 are two-sided around 50; 5, 6, 11, 12 and 15–18
        // pass the value through; 13 reverses it as 100 - value. E.g. two-sided -20 gives 30 and
        // 35 gives 85; id 13 with 30 gives 70.
        switch (indexId) {
            case 1:
                tv_ecg_index_title.setText(R.string.ecg_mindFitness);  // 精神健康強度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_mind_fitness_icon); // 設定 小孩 icon
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);  // 設定 長條圖 icon

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;  // 負數 改為 -50
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;  // 正數 改為 +50
                }
                break;

            case 2:
                tv_ecg_index_title.setText(R.string.ecg_bodyFitness);  // 身體健康強度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_body_fitness_icon);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 3:
                tv_ecg_index_title.setText(R.string.ecg_moodStability);  // 情緒穩定性
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_mood_stability_icon);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 4:
                tv_ecg_index_title.setText(R.string.ecg_stressTension); // 緊張壓力
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_stress_tension);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 5:
                tv_ecg_index_title.setText(R.string.ecg_mindFatigue);  // 精神疲勞度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_mind_fatigue);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 6:
                tv_ecg_index_title.setText(R.string.ecg_bodyFatigue);  // 身體疲勞度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_body_fatigue);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 7:
                tv_ecg_index_title.setText(R.string.ecg_cumulativeStress); // 累積壓力
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_cumulative_stress_icon);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 8:
                tv_ecg_index_title.setText(R.string.ecg_longTermStress); // 長期壓力
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_long_term_stress);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 9:
                tv_ecg_index_title.setText(R.string.ecg_digestionFunction); // 消化功能
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_digestion_function);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 10:
                tv_ecg_index_title.setText(R.string.ecg_sleepQuality); // 睡眠品質
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_sleep_quality_icon);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 11:
                tv_ecg_index_title.setText(R.string.ecg_dreamQuality); // 作夢品質
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_dream_quality);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 12:
                tv_ecg_index_title.setText(R.string.ecg_sleepDeepness); // 睡眠深度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_sleep_deepness_icon);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 13:
                tv_ecg_index_title.setText(R.string.ecg_physiologicalHealth); // 生理健康指數
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_physiological_health);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_3);
                // Reversed bar: value 0 lands at the right end and 100 at the left.
                iv_ecg_index_location_x_postion = 100 - iv_ecg_index_location_x_postion;
                break;

            case 14:
                tv_ecg_index_title.setText(R.string.ecg_stressTensionWang); // 壓力值
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_stress_tension_wang);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_4);

                // 設定 正負範圍
                if (iv_ecg_index_location_x_postion < 0) {
                    floatNum = Math.abs(iv_ecg_index_location_x_postion);
                    iv_ecg_index_location_x_postion = 50 - floatNum;
                } else {
                    iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
                }
                break;

            case 15:
                tv_ecg_index_title.setText(R.string.ecg_anxietyAndPanic); // 焦慮與恐慌
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_anxiety_and_panic);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 16:
                tv_ecg_index_title.setText(R.string.ecg_depressedMood); // 低落心情
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_depressed_mood);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 17:
                tv_ecg_index_title.setText(R.string.ecg_excitement); // 亢奮程度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_excitement);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;

            case 18:
                tv_ecg_index_title.setText(R.string.ecg_sleepDisorder); // 睡眠不佳程度
                iv_ecg_index_icon.setImageResource(R.drawable.ecg_index_sleep_disorder);
                iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
                break;
        }

        return iv_ecg_index_location_x_postion;
    }

    /**
     * @param resultValue          物件
     * @param tv_ecg_index_title   index title TextView.
     * @param tv_ecg_index_result  index 結果 TextView.
     * @param iv_ecg_index_icon    index 小孩 icon ImageView.
     * @param iv_ecg_index_range   index 長條圖 ImageView.
     * @return iv_ecg_index_location_x_postion index 小圓圏圖示 位置 (0~100).
     */
    private float setCustomIndexResultViewAndCalValue(Map<String, String> resultValue, TextView tv_ecg_index_title, TextView tv_ecg_index_result, ImageView iv_ecg_index_icon, ImageView iv_ecg_index_range) {
        // Custom cards take the title and result text directly from the map and choose bar and
        // mapping from indexUnit instead of an id.
        String indexName = resultValue.get(ECGIndexResultViewHelper.indexResult_indexName);
        if (indexName != null) {
            tv_ecg_index_title.setText(indexName);
        }

        String indexPositiveName = resultValue.get(ECGIndexResultViewHelper.indexResult_indexResultName);
        if (indexPositiveName != null) {
            tv_ecg_index_result.setText(indexPositiveName);
        }

        iv_ecg_index_icon.setVisibility(View.INVISIBLE); // 小孩 icon 不需要顯示

        // Defaults to 2 (two-sided) when the unit is missing or not a number; the catch prints the
        // parse error and keeps that default.
        int indexUnit = 2;
        try {
            String indexUnitStr = resultValue.get(ECGIndexResultViewHelper.indexResult_indexUnit);
            if (indexUnitStr != null) {
                indexUnit = Integer.parseInt(indexUnitStr);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // -100 marks a missing value, as in the built-in helper.
        float iv_ecg_index_location_x_postion = -100;
        String indexValueStr = resultValue.get(ECGIndexResultViewHelper.indexResult_indexValue);
        if (indexValueStr != null) {
            iv_ecg_index_location_x_postion = Float.parseFloat(indexValueStr);
        }

        // Units 0 and 1 pass the value through with different bar images; 2 and 3 both shift it by
        // 50 and differ only in the bar; any other unit leaves the value unchanged and the
        // layout's own bar image in place.
        if (indexUnit == 0) {  // 從右至左
            iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_5);
        } else if (indexUnit == 1) { // 從左至右
            iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_2);
        } else if (indexUnit == 2) {  // 雙向
            float floatNum;
            iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_6);

            // 設定 正負範圍
            if (iv_ecg_index_location_x_postion < 0) {
                floatNum = Math.abs(iv_ecg_index_location_x_postion);
                iv_ecg_index_location_x_postion = 50 - floatNum;
            } else {
                iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
            }
        } else if (indexUnit == 3) {  // 雙向內縮
            float floatNum;
            iv_ecg_index_range.setImageResource(R.drawable.ecg_index_item_range_bar_1);

            // 設定 正負範圍
            if (iv_ecg_index_location_x_postion < 0) {
                floatNum = Math.abs(iv_ecg_index_location_x_postion);
                iv_ecg_index_location_x_postion = 50 - floatNum;
            } else {
                iv_ecg_index_location_x_postion = 50 + iv_ecg_index_location_x_postion;
            }
        }

        return iv_ecg_index_location_x_postion;
    }

    /**
     * Adds a gap of zero width and 8 dp height, which shows as vertical space in the vertical
     * parent. A new View is needed on each call because a view can have only one parent.
     */
    private void addSpaceView(ViewGroup contentLayout) {
        int spaceHeight = commonFunction.dp2px(mContext.getResources(), 8);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, spaceHeight);
        View spaceView = new View(mContext);
        spaceView.setLayoutParams(layoutParams);
        contentLayout.addView(spaceView);
    }
}
