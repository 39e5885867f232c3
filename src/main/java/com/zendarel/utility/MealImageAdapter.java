/*
 * Grid adapter that shows up to nine meal photos held as encoded byte arrays. While fewer than
 * nine photos are held, cell 0 is an add-photo button and every photo is shifted one cell later.
 * Each photo cell decodes the bytes at roughly cell width, scales the magnifier drawable to a
 * fraction of the photo, and shows the two combined through CommonFunction's watermark helper.
 */
package com.zendarel.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zendarel.entity.CommonFunction;

import java.util.List;

import tw.com.lanleto.R;

public class MealImageAdapter extends BaseAdapter {

    // 储存资料集
    private final List<byte[]> mListBtImages;
    private final int screenWidth;
    private final Context mContext;
    private final CommonFunction commonFunction = new CommonFunction();

    public MealImageAdapter(Context c, List<byte[]> mList_btImages, int width) {
        mContext = c;
        mListBtImages = mList_btImages;
        screenWidth = width;
    }

    // 未滿9張時多一格作為新增圖片的按鈕
    public int getCount() {
        int size;
        if (mListBtImages.size() < 9)
            size = mListBtImages.size() + 1;
        else
            size = mListBtImages.size();
        return size;
    }

    /**
     * Indexes the list directly, without the one-cell offset that getView applies while fewer than
     * nine photos are held.
     */
    public Object getItem(int position) {
        return mListBtImages.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ImageView imageView;
        AlertDialog.Builder builder;
        byte[] bitmap_byte;
        int imageWidth;
        Bitmap origBitmap;
        Bitmap magnifierBitmap;
        // Four cells per row, with 5 px taken off each. For example, width 1080 gives 270 - 5 =
        // 265 px square cells.
        imageWidth = Math.round(screenWidth / 4f) - 5;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth,
                    imageWidth));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(1, 1, 1, 1);
        } else {
            view = convertView;
            imageView = (ImageView) view;
        }
        // A recycled view may still hold the previous cell's bitmap, so it is cleared before the
        // cell is filled again.
        imageView.setImageDrawable(null);
        // Example: with 3 photos, cell 0 shows the add button and cell 2 shows photo index 1. With
        // 9 photos there is no button and no offset.
        if (mListBtImages.size() != 9 && position == 0)
            imageView.setBackgroundResource(R.drawable.diet_pic);
        else {
            try {
                if (mListBtImages.size() != 9)
                    bitmap_byte = mListBtImages.get(position - 1);
                else
                    bitmap_byte = mListBtImages.get(position);
                origBitmap = commonFunction.decodeFile(bitmap_byte, imageWidth);
                // The magnifier is scaled to 1/3.5 of each side of the decoded photo. For example,
                // a 265 px photo gets a 76 px magnifier.
                magnifierBitmap = Bitmap.createScaledBitmap(
                        BitmapFactory.decodeResource(mContext.getResources(), R.drawable.magnifier), Math.round(origBitmap.getWidth() / 3.5f), Math.round(origBitmap.getHeight() / 3.5f), false);
                imageView.setImageBitmap(commonFunction.createWatermarkBitmap(origBitmap, magnifierBitmap));
                imageView.setBackgroundResource(R.drawable.imageview_bg_frame);
            } catch (Exception e) {
                builder = new AlertDialog.Builder(mContext);
                builder.setMessage(e.toString());
                builder.show();
            }
        }
        return imageView;
    }
}
