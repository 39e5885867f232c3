/*
 * Binds each row map built by IndexHistoryActivity to a list row showing the record time, a
 * display name and five measurements, each with its ratio. Rows are recycled through a ViewHolder
 * kept in the view's tag, so every bind resets the fields it shows. When isWangDoctor is true,
 * rows use a swipeable TravelingListViewItem layout with arrow icons chosen from the measurement's
 * ANS type code and a delete button. After confirmation, delete removes the record and its
 * composite index from local storage and the row from the list. The key constants are shared with
 * the activity that writes and reads the maps.
 */
package com.meldarix.ecgbox.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.ecgbox.database.ECGIndexRecordDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataEntity;
import com.meldarix.ecgbox.database.ECGMeasCompositeIndexDataSource;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import tw.com.lanleto.R;

public class IndexHistoryAdapter extends BaseAdapter {
    /**
     * The activity writes maps under these keys and reads them back on click; changing a key on
     * only one side leaves that value null.
     */
    public static final String key_indexId = "indexId";
    public static final String key_recordTime = "recordTime";
    public static final String key_memo = "memo";
    public static final String key_measEntity = "measEntity";
    /**
     * The list is held by reference, so a confirmed delete removes the entry from the same list
     * the activity built.
     */
    private final ArrayList<HashMap<String, Object>> mList;
    private final Context mContext;
    private final boolean isWangDoctor;
    private final boolean showChineseLabel;

    public IndexHistoryAdapter(Context context, ArrayList<HashMap<String, Object>> list, boolean isWangDoctor) {
        this.mContext = context;
        this.mList = list;
        this.isWangDoctor = isWangDoctor;

        String lang = context.getString(R.string.language);
        // Computed once: the Chinese label row shows only in isWangDoctor mode with a language
        // resource of zh-tw or zh-cn; for example, isWangDoctor true with zh-cn gives true, and
        // isWangDoctor false gives false whatever the language.
        this.showChineseLabel = isWangDoctor && ("zh-tw".equals(lang) || "zh-cn".equals(lang));
    }

    @Override
    public int getCount() {
        // A null list counts as empty, and getItem then returns null.
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mList != null ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Overwritten on each bind in isWangDoctor mode and used only to call shrink on the row being
     * bound.
     */
    TravelingListViewItem travelingListViewItem;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only the traveling layout sets buttonDelete, so it stays null in plain mode and is
        // touched only when isWangDoctor is true.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            viewHolder = new ViewHolder();
            if (isWangDoctor){
                convertView = mInflater.inflate(R.layout.ecg_index_history_item_traveling, null);
                viewHolder.buttonDelete = convertView.findViewById(R.id.btnDelete);

            }else{
                convertView = mInflater.inflate(R.layout.ecg_index_history_item, null);
            }
            // These ids are looked up for both layouts, so each layout must contain them.
            viewHolder.tv_index_recordTime = convertView.findViewById(R.id.tv_ecg_index_history_recordTime);
            viewHolder.tv_displayName = convertView.findViewById(R.id.tv_ecg_index_history_displayName);
            viewHolder.chinese_label = convertView.findViewById(R.id.ll_meas_composite_chinese_label);
            viewHolder.tv_SDNN = convertView.findViewById(R.id.tv_ecg_index_SDNN);
            viewHolder.tv_HF = convertView.findViewById(R.id.tv_ecg_index_HF);
            viewHolder.tv_LF = convertView.findViewById(R.id.tv_ecg_index_LF);
            viewHolder.tv_LF_HF = convertView.findViewById(R.id.tv_ecg_index_LF_HF);
            viewHolder.tv_LF_Percent = convertView.findViewById(R.id.tv_ecg_index_LFPercent);
            viewHolder.state_label = convertView.findViewById(R.id.ll_meas_composite_state);
            viewHolder.image_ecg_index_LF_state = convertView.findViewById(R.id.image_ecg_index_LF_state);
            viewHolder.image_ecg_index_HF_state = convertView.findViewById(R.id.image_ecg_index_HF_state);
            viewHolder.image_ecg_index_LFPercent_state = convertView.findViewById(R.id.image_ecg_index_LFPercent_state);

            // Keeping the holder in the tag lets recycled rows skip these lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // A recycled view still shows the previous row, so each field below is set again on every
        // call.
        HashMap<String, Object> map = mList.get(position);
        viewHolder.tv_index_recordTime.setText((String) map.get(key_recordTime));
        // INVISIBLE rather than GONE keeps the label's space in the layout.
        viewHolder.chinese_label.setVisibility(showChineseLabel ? View.VISIBLE : View.INVISIBLE);

        // Stays empty when there is no measurement, which falls to the switch's default case and
        // hides the state label.
        String LF_State = "";

        // 預設為無資料(清除資料)，若取得measEntity資料，則更新資料
        String _sdnn = "- -\n(- -)";
        String _hf = "- -\n(- -)";
        String _lf = "- -\n(- -)";
        String _lfpercent = "- -\n(- -)";
        String _lfhf = "- -\n(- -)";
        // Remains 0 when there is no measurement, and this value is what the delete dialog uses.
        int indexId = 0;
        ECGMeasCompositeIndexDataEntity measEntity = (ECGMeasCompositeIndexDataEntity) map.get(key_measEntity);
        if (measEntity != null) {

            String measItem;
            // SDNN
            measItem = df_point_1.format(measEntity.getSdnn());
            // Example: an SDNN of 42.36 with a ratio of 1.204 becomes "42.4" and "1.2", so the
            // cell reads 42.4, a line break, then (1.2).
            measItem += String.format(Locale.US, "\n(%s)", df_point_2.format(measEntity.getSdnnRatio()));
            _sdnn = measItem;

            // HF
            measItem = df_point_1.format(measEntity.getHF());
            measItem += String.format(Locale.US, "\n(%s)", df_point_2.format(measEntity.getHFRatio()));
            _hf = measItem;

            // LF
            measItem = df_point_1.format(measEntity.getLF());
            measItem += String.format(Locale.US, "\n(%s)", df_point_2.format(measEntity.getLFRatio()));
            _lf = measItem;

            // LF/HF
            measItem = df_point_1.format(measEntity.getLFHF());
            measItem += String.format(Locale.US, "\n(%s)", df_point_2.format(measEntity.getLFHFRatio()));
            _lfhf = measItem;

            // LF%
            measItem = df_point_1.format(measEntity.getLFPercent());
            measItem += String.format(Locale.US, "\n(%s)", df_point_2.format(measEntity.getLFPercentRatio()));
            _lfpercent = measItem;

            // The ANS type code selects the arrow icons below, and the index id is captured for
            // the delete button.
            LF_State = measEntity.getAnsType();
            indexId = measEntity.getIndexId();

        }

        // Set on every bind so a recycled row drops the previous row's values, including back to
        // the dash placeholders.
        viewHolder.tv_SDNN.setText(_sdnn);
        viewHolder.tv_HF.setText(_hf);
        viewHolder.tv_LF.setText(_lf);
        viewHolder.tv_LF_HF.setText(_lfhf);
        viewHolder.tv_LF_Percent.setText(_lfpercent);


        // All three icons are made visible before the switch because a recycled row may have had
        // some hidden by an earlier code.
        if (isWangDoctor){
            viewHolder.state_label.setVisibility(View.VISIBLE);
            viewHolder.image_ecg_index_LF_state.setVisibility(View.VISIBLE);
            viewHolder.image_ecg_index_LFPercent_state.setVisibility(View.VISIBLE);
            viewHolder.image_ecg_index_HF_state.setVisibility(View.VISIBLE);

            // Example: "7A" shows LF and LF% down with HF hidden, while "5" shows LF and HF with
            // the double-down image and LF% down; any other code, including the empty string for a
            // missing measurement, hides the whole state label.
            switch (LF_State){
                case "7A":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_HF_state.setVisibility(View.INVISIBLE);
                    break;
                case "7B":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_LFPercent_state.setVisibility(View.INVISIBLE);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_down);
                    break;
                case "6A":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_up);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_up);
                    viewHolder.image_ecg_index_HF_state.setVisibility(View.INVISIBLE);

                    break;
                case "6B":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_up);
                    viewHolder.image_ecg_index_LFPercent_state.setVisibility(View.INVISIBLE);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_up);
                    break;
                case "1":
                    viewHolder.image_ecg_index_LF_state.setVisibility(View.INVISIBLE);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_up);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_down);

                    break;
                case "2":
                    viewHolder.image_ecg_index_LF_state.setVisibility(View.INVISIBLE);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_up);

                    break;
                case "3":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_down);
                    break;
                case "4":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_up);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_up);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_up);

                    break;
                case "5":
                    viewHolder.image_ecg_index_LF_state.setImageResource(R.drawable.ecg_state_downdown);
                    viewHolder.image_ecg_index_LFPercent_state.setImageResource(R.drawable.ecg_state_down);
                    viewHolder.image_ecg_index_HF_state.setImageResource(R.drawable.ecg_state_downdown);

                    break;
                default:
                    viewHolder.state_label.setVisibility(View.INVISIBLE);
                    break;

            }
            // The traveling layout's root must be a TravelingListViewItem or this cast throws;
            // shrink is applied on each bind, recycled rows included.
            travelingListViewItem=(TravelingListViewItem)convertView;
            travelingListViewItem.shrink();
            // Copied to an effectively final local so the anonymous listener can capture it along
            // with the final position.
            int finalIndexId = indexId;
            viewHolder.buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDelAlertDialog(mContext.getResources().getString(R.string.delete_confirm), finalIndexId,position).show();
                }
            });
        }
        else{
            // Plain mode has no arrow icons, so the state label is hidden.
            viewHolder.state_label.setVisibility(View.INVISIBLE);
        }


        // 取得個人暱稱
        String memo = (String) map.get(IndexHistoryAdapter.key_memo);
        // memo is parsed as JSON. Only a non-empty nickName sets the display name; otherwise
        // tv_displayName stays empty. Parse errors are printed and ignored.
        viewHolder.tv_displayName.setText("");
        if (memo!=null){
            try {
                JSONObject json = new JSONObject(memo);
                if (json.has("nickName")) {
                    String name = json.getString("nickName");
                    if (!name.isEmpty())
                        viewHolder.tv_displayName.setText(name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * Caches one row's child views; buttonDelete is filled only for the traveling layout.
     */
    private static class ViewHolder {
        TextView tv_index_recordTime;
        TextView tv_displayName;
        View chinese_label;
        TextView tv_SDNN;
        TextView tv_HF;
        TextView tv_LF;
        TextView tv_LF_HF;
        TextView tv_LF_Percent;
        LinearLayout state_label;
        ImageView image_ecg_index_LF_state;
        ImageView image_ecg_index_HF_state;
        ImageView image_ecg_index_LFPercent_state;

        LinearLayout buttonDelete;

    }

    /**
     * "#.#" gives at most one fraction digit and "#.##" at most two, with no forced leading zero,
     * so 0.5 formats as ".5" and 3.0 as "3".
     */
    private final DecimalFormat df_point_1 = new DecimalFormat("#.#");
    private final DecimalFormat df_point_2 = new DecimalFormat("#.##");

    /**
     * Builds a confirmation dialog; the positive button deletes the composite index and then the
     * index record using the same id, removes the entry at the given position and redraws, while
     * cancel only closes the dialog.
     */
    private AlertDialog getDelAlertDialog(String message, int indexId,int position ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(mContext).inflate(R.layout.center_text_dialog, null);
        builder.setView(view);
        TextView tvMessage = view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ECGMeasCompositeIndexDataSource datasource=new ECGMeasCompositeIndexDataSource(mContext);
                ECGIndexRecordDataSource dataSource=new ECGIndexRecordDataSource(mContext);
                // The composite row is deleted by index id and the record by server id, both using
                // the single id captured for this row.
                datasource.deleteLocalMeasCompositeIndexDataByIndexId(indexId);
                dataSource.deleteLocalECGIndexRecordBySeverId(indexId);

                // Removing from the shared list and notifying the adapter updates the view without
                // reloading from the database.
                mList.remove(position);
                notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.strCancel, null);
        return builder.create();
    }


}
