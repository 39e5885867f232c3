/*
 * Binds an array of WeightRecord entries to list rows, one row per record, formatting each stored
 * measurement for display. Height and the date colour are read once in the constructor. The weight
 * unit preference and the baseline and target records are read again each time getView binds a
 * row. getView inflates a row or reuses one through its ViewHolder tag, converts mass values from
 * unit 0 to the chosen unit through CommonFunction, and derives fat mass, weight change, protein,
 * muscle rate and metabolism power from the record's fields.
 */
package com.zendarel.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;

import java.text.DecimalFormat;
import java.util.Locale;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;
import tw.com.lanleto.R;

public class WgtListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Held by reference, so position indexes straight into the caller's array.
     */
    private final WeightRecord[] WeightRecordArray;
    /**
     * Read once at construction; a value of "0" blanks the BMI column for every row.
     */
    private final String strNowHeight;
    private final DatabaseHelper dbHelper;
    private final int userId;
    private final int recordTimeColor;
    private final CommonFunction commonfun = new CommonFunction();

    public WgtListAdapter(Context context, int _id, WeightRecord[] list_array) {
        userId = _id;
        mContext = context;
        dbHelper = DatabaseProvider.getInstance(context).getDatabaseHelper();
        WeightRecordArray = list_array;

        // 取得目前的身高
        strNowHeight = dbHelper.getUserHeight(userId);

        // 主題設定
        recordTimeColor = CustomThemeHelper.getInstance()
                .getColor("color_record_history_date_text", ContextCompat.getColor(context, R.color.theme_record_history_date_color));
    }

    @Override
    public int getCount() {
        return WeightRecordArray.length;
    }

    @Override
    public Object getItem(int position) {
        return WeightRecordArray[position];
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids only stay stable while the array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A null convertView means a new row: inflate it, look up each TextView once and keep the
        // holder in the view's tag, so recycled rows skip findViewById.
        if (convertView == null) {

            //viewHolder不存在
            vi = LayoutInflater.from(mContext).inflate(R.layout.wgt_rl_content_v2, null);
            holder = new ViewHolder();

            //賦予view參照
            holder.tvDate = (TextView)vi.findViewById(R.id.tvDate);
            holder.tvBMI = (TextView)vi.findViewById(R.id.tvBMI);
            holder.tvWeight = (TextView)vi.findViewById(R.id.tvWeight);
            holder.tvBodyFat = (TextView)vi.findViewById(R.id.tvBodyFat);
            holder.tvDiff = (TextView)vi.findViewById(R.id.tvDiff);
            holder.tvWater = (TextView)vi.findViewById(R.id.tvWater);
            holder.tvMuscle = (TextView)vi.findViewById(R.id.tvMuscle);
            holder.tvBone = (TextView)vi.findViewById(R.id.tvBone);
            holder.tvBMR = (TextView)vi.findViewById(R.id.tvBMR);
            holder.tvVisceralFat = (TextView)vi.findViewById(R.id.tvVfat);
            holder.tvProtein = (TextView)vi.findViewById(R.id.tvProtein);
            holder.tvFatMass = (TextView)vi.findViewById(R.id.tvFatMass);
            holder.tvMetabolismPower = (TextView)vi.findViewById(R.id.tvMetabolismPower);
            holder.tvMuscleRate = (TextView) vi.findViewById(R.id.tvMuscleRate);
            holder.tvWeightUnit = (TextView) vi.findViewById(R.id.tvWeightUnit);
            holder.tvMuscleUnit = (TextView) vi.findViewById(R.id.tvMuscleUnit);
            holder.tvBoneUnit = (TextView) vi.findViewById(R.id.tvBoneUnit);
            holder.tvFatMassUnit = (TextView) vi.findViewById(R.id.tvFatMassUnit);
            vi.setTag(holder);

        } else {

            //existed
            holder = (ViewHolder) vi.getTag();
        }

        //顯示資料
        WeightRecord record = WeightRecordArray[position];

        // Dates with more than two colon-separated parts keep only the first two, so "12:34:56"
        // shows as "12:34"; shorter strings are shown as stored.
        if (record.getDate().split(":").length > 2) {
            String timeStr = record.getDate().split(":")[0] + ":" + record.getDate().split(":")[1];
            holder.tvDate.setText(timeStr);
        } else {
            holder.tvDate.setText(record.getDate());
        }

        // 設定顯示顏色
        holder.tvDate.setTextColor(recordTimeColor);

        // 取得目前重量設定單位
        SharedPreferences sPref = mContext.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
        // Unit 0 gives kilogram labels and 1 gives pound labels; any other value leaves the four
        // labels untouched, so a recycled row keeps the previous row's text.
        int iWeightUnit = sPref.getInt("weightUnit", 0);

        // 依據設定單位，顯示對應的單位字串
        switch (iWeightUnit) {
            case 0:
                holder.tvWeightUnit.setText(R.string.kilogram);
                holder.tvMuscleUnit.setText(R.string.kilogram);
                holder.tvBoneUnit.setText(R.string.kilogram);
                holder.tvFatMassUnit.setText(R.string.kilogram);
                break;

            case 1:
                holder.tvWeightUnit.setText(R.string.lb);
                holder.tvMuscleUnit.setText(R.string.lb);
                holder.tvBoneUnit.setText(R.string.lb);
                holder.tvFatMassUnit.setText(R.string.lb);
                break;
        }

        // 體重
        float fWeight = Float.parseFloat(record.getWeight());   // 實際體重
        // Stored weights are treated as unit 0 and converted only for display, while the
        // unconverted fWeight feeds the derived values below; every record field parsed in this
        // method must hold a number, or Float.parseFloat throws.
        float fWeightCvt = CommonFunction.conversionWeightUnit(0, iWeightUnit, fWeight); // 顯示用，換算後的體重
        holder.tvWeight.setText(String.valueOf(fWeightCvt));

        // BMI (BMI 不用轉換單位)
        if (strNowHeight.equals("0")) {
            holder.tvBMI.setText("");
        } else {
            // Uses the stored height and the unconverted weight string, so BMI does not change
            // with the display unit.
            holder.tvBMI.setText(String.format(Locale.US, "%3.1f", commonfun.getBMI(strNowHeight, record.getWeight())));
        }

        // 體脂肪
        holder.tvBodyFat.setText(String.format(Locale.US, "%3.1f", Float.parseFloat(record.getBodyFat())));

        /*** 脂肪量 ***/
        float fFatMass = (fWeight * Float.parseFloat(record.getBodyFat())) / 100;   // 實際脂肪量
        // Fat mass is computed before conversion: weight 70 at 20 percent body fat gives 70 * 20 /
        // 100 = 14.0.
        float fFatMassCvt = CommonFunction.conversionWeightUnit(0, iWeightUnit, fFatMass);
        holder.tvFatMass.setText(String.format(Locale.US, "%3.1f", fFatMassCvt));

        /*** 體重差異 **/
        String strWeight = record.getWeight();
        // The baseline comes from the "B" record, re-read for each bound row; its first element is
        // the weight the difference is measured against.
        String[] basicRecord = dbHelper.getBasicWeightRecord(userId, "B");
        // 實際體重差異
        float fWeightDiff = CommonFunction.conversionWeightUnit(0, iWeightUnit, Float.parseFloat(strWeight) - Float.parseFloat(basicRecord[0]));
        // 顯示換算體重差異
        String strWeightDiffCvt = new DecimalFormat("#.#").format(fWeightDiff);
        // "#.#" drops a trailing zero, so 2.0 formats as "2" and becomes "2.0", and a small loss
        // such as -0.04 formats as "-0" and becomes "-0.0".
        if (strWeightDiffCvt.indexOf('.') == -1)
            strWeightDiffCvt += ".0";   // 沒有小數點，所以補上.0

        String[] targetRecord = dbHelper.getBasicWeightRecord(userId, "T");
        // A target record whose first element is "0" blanks the difference column.
        if (targetRecord[0].equals("0")) {
            holder.tvDiff.setText("");
        } else {
            // Both zero spellings count as no change, shown as "(0)" in the normal colour.
            if (strWeightDiffCvt.equals("0.0") || strWeightDiffCvt.equals("-0.0")) {
                holder.tvDiff.setTextColor(ContextCompat.getColor(mContext, R.color.record_normal_text_color));
                holder.tvDiff.setText("(0)");
            } else {
                // The sign comes from the raw, unconverted difference; gains get a "+" and the
                // warning colour, while losses already carry their minus sign from the formatter.
                if ((Float.parseFloat(strWeight) - Float.parseFloat(basicRecord[0])) >= 0) {
                    holder.tvDiff.setTextColor(ContextCompat.getColor(mContext, R.color.record_warning_text_color));
                    holder.tvDiff.setText("(+" + strWeightDiffCvt + ")");
                } else {
                    holder.tvDiff.setTextColor(ContextCompat.getColor(mContext, R.color.record_normal_text_color));
                    holder.tvDiff.setText("(" + strWeightDiffCvt + ")");
                }
            }
        }

        // 體水分
        holder.tvWater.setText(String.format(Locale.US, "%3.1f", Float.parseFloat(record.getWater())));

        /*** 肌肉量 ***/
        float fMuscle = Float.parseFloat(record.getMuscle());   // 實際肌肉量
        float fMuscleCvt = CommonFunction.conversionWeightUnit(0, iWeightUnit, fMuscle);
        holder.tvMuscle.setText(String.format(Locale.US, "%3.1f", fMuscleCvt));

        // 骨量
        float fBone = Float.parseFloat(record.getBone());   // 實際骨量
        float fBoneCvt = CommonFunction.conversionWeightUnit(0, iWeightUnit, fBone);
        holder.tvBone.setText(String.format(Locale.US, "%3.1f", fBoneCvt));

        // 基礎代謝(人體measurement不用轉換單位)
        float _tmpBasalMetabolism = Float.parseFloat(record.getBasalMetabolism());
        // Shown as a whole number with no unit conversion, so 1499.6 shows as 1500.
        holder.tvBMR.setText(String.valueOf(Math.round(_tmpBasalMetabolism)));

        // 新陳代謝能力
        if (Float.parseFloat(record.getWeight()) > 0) {
            // Only set when weight is positive; otherwise the view keeps whatever text it had.
            setMetabolismPower(Float.parseFloat(record.getBasalMetabolism()), Float.parseFloat(record.getWeight()), holder.tvMetabolismPower);
        }

        // 內臟脂肪
        holder.tvVisceralFat.setText(String.format(Locale.US, "%3.1f", Float.parseFloat(record.getVisceralFatLevel())));

        // 蛋白質 【病人身體蛋白質: [瘦肉量-(體水分*體重)]/體重x100】
        float protein = 0;
        // The guard compares the weight text with "0" exactly, so only that spelling leaves
        // protein at 0.
        if (!record.getWeight().equals("0")) {
            // For muscle 50, weight 70 and water 55: (50 - 38.5) / 70 * 100 = 16.4, which is then
            // clamped to the range 0 to 97.4.
            protein = ((Float.parseFloat(record.getMuscle()) - (Float.parseFloat(record.getWeight()) * (Float.parseFloat(record.getWater()) / 100))) / Float.parseFloat(record.getWeight())) * 100;
            if (protein <= 0) protein = 0;
            if (protein >= 97.4) protein = 97.4f;   //protein最高顯示97.4%
        }
        holder.tvProtein.setText(String.format(Locale.US, "%3.1f", protein));

        // 肌肉率 => 肌肉量/體重x100
        String _v = String.valueOf(Math.round((Float.parseFloat(record.getMuscle()) / Float.parseFloat(record.getWeight())) * 1000) / 10.0f);
        // Muscle rate keeps one decimal: 50 / 70 * 1000 = 714.28, rounded to 714, then divided by
        // 10 gives 71.4.
        holder.tvMuscleRate.setText(_v);

        return vi;
    }

    // 計算新陳代謝能力
    private void setMetabolismPower(float basalMet, float weight, TextView view) {
        // Reads the same unit preference as getView, so the ratio is per displayed weight unit
        // rather than per stored unit.
        SharedPreferences sPref = mContext.getSharedPreferences("MeasureUnit", Context.MODE_PRIVATE);
        int iWeightUnit = sPref.getInt("weightUnit", 0);

        float fWeightCvt = CommonFunction.conversionWeightUnit(0, iWeightUnit, weight);
        // Scaling by 10, rounding and dividing by 10.0 keeps one decimal: 1500 / 60 = 25 becomes
        // 250, shown as 25.0.
        float metabolism_power = (basalMet / fWeightCvt) * 10;
        view.setText(String.valueOf(Math.round(metabolism_power) / 10.0f));
    }

    /**
     * Keeps a row's TextViews so each inflated row looks them up only once; getView reaches it
     * through the view's tag.
     */
    private static class ViewHolder {
        TextView tvDate;
        TextView tvBMI;
        TextView tvWeight;
        TextView tvBodyFat;
        TextView tvDiff;
        TextView tvWater;
        TextView tvMuscle;
        TextView tvBone;
        TextView tvBMR;
        TextView tvMetabolismPower;
        TextView tvVisceralFat;
        TextView tvProtein;
        TextView tvFatMass;
        TextView tvMuscleRate;
        TextView tvWeightUnit;  // 體重單位
        TextView tvMuscleUnit;  // 體重單位
        TextView tvBoneUnit;    // 體重單位
        TextView tvFatMassUnit; // 體重單位
    }

}
