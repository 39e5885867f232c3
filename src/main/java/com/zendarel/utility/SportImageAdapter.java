/*
 * Shows a list of raw image byte arrays as square thumbnails, each overlaid with a magnifier icon.
 * Each getView reuses or creates an ImageView sized from the screen width and decodes that
 * position's bytes through CommonFunction.decodeFile. It then scales the magnifier drawable
 * relative to the decoded bitmap and hands both to createWatermarkBitmap. A failure anywhere in
 * that chain is shown to the user in an AlertDialog instead of being thrown.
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

public class SportImageAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<byte[]> mListBtImages;
	private final int screenWidth;
	private final CommonFunction commonFunction=new CommonFunction();
	
	// Constructor  
	public SportImageAdapter(Context c,List<byte[]> listBtImages, int screenWidth) {
		mContext = c;
		mListBtImages=listBtImages;		
		this.screenWidth = screenWidth;
	}

	public int getCount() 
	{
		return this.mListBtImages.size();
	}

	// Get item by position：
	public Object getItem(int position) {
		return mListBtImages.get(position);
	}

	// Get item id by position ：
	public long getItemId(int position) {		
		return position;
	}

	// Each item View 
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		
		// Sizes each cell so about three and a half fit across the screen, less 5 pixels: with a
		// 1080 pixel screen, 1080 / 3.5 = 308.57, which rounds to 309, and 309 - 5 gives 304.
		int imageWidth = Math.round	(screenWidth / 3.5f) - 5;						
		
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(imageWidth, imageWidth));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(3, 3, 3, 3);
		} else {
			// A recycled view keeps the layout params, scale type and padding it was created with,
			// which still fit because imageWidth depends only on the fixed screenWidth.
			imageView = (ImageView) convertView;
		}
		
		// Decoding happens for every position, so a recycled view gets this position's bitmap.
		imageView.setImageDrawable(null);
		try{																		
				byte[] inputData= mListBtImages.get(position);								
								
				Bitmap sportImage = commonFunction.decodeFile(inputData,imageWidth);		
				
				Bitmap magnifier =BitmapFactory.decodeResource(mContext.getResources(),					
																R.drawable.magnifier);
				// 放大鏡圖示縮為圖片的 1/3.5 大小
				magnifier=Bitmap.createScaledBitmap(magnifier,
														Math.round(sportImage.getWidth()/3.5f),
														Math.round(sportImage.getHeight()/3.5f),	
														false);																									
								
				
				imageView.setImageBitmap(commonFunction.createWatermarkBitmap(sportImage, magnifier));				
				imageView.setBackgroundResource(R.drawable.imageview_bg_frame);						
		} 
		catch (Exception e) {
			// The dialog shows the exception text, and the ImageView is still returned with no
			// image, because of the reset to null above.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(e.toString());
			builder.show();					
		}										
		
		return imageView;
	}
}
