/*
 * Shows a four-page manual in a Gallery with a row of four dot indicators. ManualAdapter supplies
 * one inflated layout per page. The selection listener moves the highlighted dot from the
 * previously selected page to the new one and tracks the last position in mIntCurrentPosition. The
 * title bar's right button closes the screen.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class ManualScaleActivity extends MainActivity {
	
	/**
	 * Must match the dot count and the length of mIntLayoutResIDs; the dot array is sized from it.
	 */
	private final int TOTAL_PAGES = 4;
	private final int[] mIntLayoutResIDs = {R.layout.manual_scale1, R.layout.manual_scale2, R.layout.manual_scale3, R.layout.manual_scale4};
	private int mIntCurrentPosition=0;
	
	private ImageView[] mImgDots;
	private Drawable selectDotDrawable=null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        boolean hasTitleBar = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	
        setContentView(R.layout.manual_scale_layout);
        
        initTitleBarWithRightBtn(hasTitleBar, false, getString(R.string.measure_title), getString(R.string.strNotificationOff));
        
        // The four dot ImageViews are looked up inside the manual_dots view, in page order.
        View viewDots = findViewById(R.id.manual_dots);
        mImgDots = new ImageView[TOTAL_PAGES];
        mImgDots[0] = viewDots.findViewById(R.id.dot_1);
        mImgDots[1] = viewDots.findViewById(R.id.dot_2);
        mImgDots[2] = viewDots.findViewById(R.id.dot_3);
        mImgDots[3] = viewDots.findViewById(R.id.dot_4);

        CustomThemeHelper helper = CustomThemeHelper.getInstance();
        int selectColor = helper.getColor("color_weight_tips_dot", ContextCompat.getColor(this, R.color.weight_tips_dot_color));
        // The selected dot uses the theme color, falling back to weight_tips_dot_color; unselected
        // dots use the dot_normal resource.
        selectDotDrawable = commonfun.getRectDrawable(getResources(), selectColor, 1, 100, true);

        ManualAdapter adapter = new ManualAdapter(this);
        Gallery gallery = findViewById(R.id.manual_gallery);
        gallery.setAdapter(adapter);
        gallery.setOnItemSelectedListener(onItemSelectedListener);
    }
    
    private final AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // The modulo keeps both indices inside the dot array. mIntCurrentPosition starts at 0,
            // so the first selection resets dot 0 before highlighting the chosen dot. Moving from
            // position 1 to 2 resets mImgDots[1] and highlights mImgDots[2].
            int curIndex = position % TOTAL_PAGES;
            int preIndex = mIntCurrentPosition % TOTAL_PAGES;

            mImgDots[preIndex].setImageResource(R.drawable.dot_normal);
            mImgDots[curIndex].setImageDrawable(selectDotDrawable);

            mIntCurrentPosition = position;
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        // The right title-bar button finishes the activity.
        finish();
    }

    public class ManualAdapter extends BaseAdapter {
        private final Context m_context;

        public ManualAdapter(Context context) {
            this.m_context = context;
        }

        public int getCount() {
            // One item per layout id, four in all.
            return mIntLayoutResIDs.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View ret;

            // A new view is inflated only when there is nothing to recycle; a recycled convertView
            // is returned unchanged.
            if (convertView == null) {
                ret = ((Activity) m_context).getLayoutInflater().inflate(mIntLayoutResIDs[position % mIntLayoutResIDs.length], parent, false);
            }
            else{
                ret=convertView;
            }

            return ret;
        }
    }
}
