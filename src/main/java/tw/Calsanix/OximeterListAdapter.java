/*
 * Binds a list of oximeter records to rows that show SpO2, heart rate and record time, reusing row
 * views through a holder kept in each view's tag. Row backgrounds are chosen by position, so
 * single, first, middle and last rows each get their own drawable. The date text colour is worked
 * out once at construction from the theme helper, with the colour resource as the fallback.
 */
package tw.Calsanix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;

import java.util.ArrayList;

import tw.com.meldarix.wghserieslibrary.entity.OximeterData;
import tw.com.lanleto.R;

public class OximeterListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<OximeterData> list;
    private final int recordTextColor;
    /**
     * The list is stored by reference and must be non-null, because getCount calls size on it.
     */
    public OximeterListAdapter(Context context, ArrayList<OximeterData> list){
        this.context=context;
        this.list=list;
        // The theme key is looked up once here, so theme changes made after the adapter is built
        // do not reach its rows.
        recordTextColor = CustomThemeHelper.getInstance().getColor("color_record_history_date_text", ContextCompat.getColor(context, R.color.theme_record_history_date_color));
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class ViewHolder {
        TextView tvSpo2Avg;
        TextView tvSpo2Max;
        TextView tvSpo2Min;
        TextView tvRateAvg;
        TextView tvRateMax;
        TextView tvRateMin;
        TextView tvDate;
        LinearLayout ll;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and its holder cached in the tag; a recycled row reuses its
        // holder, so every shown field must be set again on each call.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.oximeter_list_content, null);
            holder = new ViewHolder();
            holder.tvSpo2Avg = view.findViewById(R.id.tvSpo2Avg);
            holder.tvSpo2Max = view.findViewById(R.id.tvSpo2Max);
            holder.tvSpo2Min = view.findViewById(R.id.tvSpo2Min);
            holder.tvRateAvg = view.findViewById(R.id.tvRateAvg);
            holder.tvRateMax = view.findViewById(R.id.tvRateMax);
            holder.tvRateMin = view.findViewById(R.id.tvRateMin);
            holder.tvDate = view.findViewById(R.id.tvDate);
            holder.ll= view.findViewById(R.id.ll_content);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        OximeterData item = list.get(position);
        // For an SpO2 of 98 the text is the label, two spaces, "98" and " %".
        String str = context.getResources().getString(R.string.spo2) + "  " + item.getSpo2() + " %";  //SPO2
        holder.tvSpo2Avg.setText(str);

        str = context.getResources().getString(R.string.heart_rate) + "  " + item.getHeartRate() + " " + context.getResources().getString(R.string.oximeter_pulse_rate_unit);  //PPG
        holder.tvRateAvg.setText(str);

        holder.tvDate.setText(item.getRecordTime());
        holder.tvDate.setTextColor(recordTextColor);
        // The total count is passed because a row's background depends on where it sits in the
        // whole list.
        setBackground(getCount(), holder.ll, position);
        return view;
    }

    /**
     * Count 1 gives bg_list; count 2 gives top then down; count 5 gives top at 0, down at 4 and
     * middle at 1 to 3. Count 0 sets nothing.
     */
    private void setBackground(int count, LinearLayout ll, int position) {
        if(count==1)
            ll.setBackgroundResource(R.drawable.bg_list);
        else if(count==2){
            if(position==0)
                ll.setBackgroundResource(R.drawable.bg_list_top);
            else
                ll.setBackgroundResource(R.drawable.bg_list_down);
        }else if(count>2){
            if(position==0)
                ll.setBackgroundResource(R.drawable.bg_list_top);
            else if(position==count-1)
                ll.setBackgroundResource(R.drawable.bg_list_down);
            else
                ll.setBackgroundResource(R.drawable.bg_list_middle);
        }
    }
}
