/*
 * Lists SPMainInfo entries one per row, showing each entry's avatar with rounded corners, its name
 * and its content text. getView reuses a recycled row when one is given, and it hides the apply
 * icon on every row.
 */
package com.zendarel.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tw.com.meldarix.wghserieslibrary.entity.SPMainInfo;
import tw.com.lanleto.R;

public class SPMainInfoAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<SPMainInfo> mListSPMainInfo;

    public SPMainInfoAdapter(Context _context, List<SPMainInfo> ListSPMainInfo){
        mContext = _context;
        mListSPMainInfo = ListSPMainInfo;
    }

    @Override
    public int getCount() {
        return mListSPMainInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mListSPMainInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SPMainInfo spmaininfo = mListSPMainInfo.get(position);

        // 使用layout產生view
        if(convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.sp_main_layout,null);
        }

        // 取得頭像
        ImageView ivAvatar = convertView.findViewById(R.id.ivAvatar);
        // An entry without an avatar leaves the image view unchanged.
        if(spmaininfo.getAvatar() != null){
            ivAvatar.setImageBitmap(getRoundedCornerBitmap(spmaininfo.getAvatar()));
        }

        // 取得營養師名稱
        TextView tvSPName = convertView.findViewById(R.id.tvSPName);
        tvSPName.setText(spmaininfo.getSPName());

        // 營養師提供的service
        TextView tvContent = convertView.findViewById(R.id.tvContent);
        tvContent.setText(spmaininfo.getContent());

        ImageView ivSPApply = convertView.findViewById(R.id.ivSPApply);
        // The apply icon is hidden on all rows, whatever the entry holds.
        ivSPApply.setVisibility(View.INVISIBLE);

        return convertView;
    }

    // 圓角照片
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // The output has the source's size. An opaque rounded rectangle with radius 10 is drawn as
        // a mask, and SRC_IN then keeps only the bitmap pixels inside it, so the corners come out
        // transparent. No border is drawn.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only this colour's alpha matters, since SRC_IN takes the bitmap's colour wherever the
        // mask is opaque.
        final int color = 0xFF424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 10;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
