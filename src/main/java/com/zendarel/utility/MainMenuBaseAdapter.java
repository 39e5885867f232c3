/*
 * Keeps its own list of the visible menu entities, filtered when the adapter is built and when
 * items are added, and binds each one to an icon and a name in a recycled tile view. The icon size
 * from setImageSize is applied at bind time. Each tile's tap goes to whichever listener is set at
 * the moment of the tap.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendarel.entity.MainMenuEntity;

import java.util.ArrayList;
import java.util.List;

import tw.com.lanleto.R;

/**
 * Fills the main page's tile grid: one icon and name per visible MainMenuEntity. A tap hands the
 * tile's view and entity to the listener.
 */
public class MainMenuBaseAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(View itemView, MainMenuEntity data);
    }

    private final Context mContext;
    private final List<MainMenuEntity> mMenuList = new ArrayList<>();
    private OnItemClickListener mListener;
    /**
     * -1 leaves the icon at its layout size; getView resizes only for values above zero.
     */
    private int mImageSize = -1;

    public MainMenuBaseAdapter(Context context, List<MainMenuEntity> menuList) {
        mContext = context;
        // Entries that are not visible are dropped here and never shown. The caller's list is only
        // read, so later changes to it do not reach the grid.
        for (MainMenuEntity entity : menuList) {
            if (entity.isItemVisible()) {
                mMenuList.add(entity);
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Width and height of each tile's icon, in pixels.
     */
    public void setImageSize(int sizePx) {
        mImageSize = sizePx;
        // Rebinds the tiles so that the new size also reaches those already on screen.
        notifyDataSetChanged();
    }

    public void addItem(MainMenuEntity entity) {
        if (entity.isItemVisible()) {
            mMenuList.add(entity);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mMenuList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMenuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_main_menu, parent, false);
        }
        MainMenuEntity entity = mMenuList.get(position);

        ImageView ivIcon = convertView.findViewById(R.id.ivMainMenuIcon);
        ivIcon.setImageBitmap(entity.getItemImageBitmap());
        if (mImageSize > 0) {
            ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
            params.width = mImageSize;
            params.height = mImageSize;
            ivIcon.setLayoutParams(params);
        }

        TextView tvName = convertView.findViewById(R.id.tvMainMenuName);
        tvName.setText(entity.getItemNameResId());

        // The click listener is set on every bind, so a recycled tile reports the entity it holds
        // now. mListener is read at tap time, so a listener set after binding still gets the
        // click.
        convertView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClick(v, entity);
            }
        });
        return convertView;
    }
}
