/*
 * List adapter over MessageInfo entries. Each row shows the title, and an unread dot is visible
 * unless the message is marked read. Rows use a cached holder. clear and add swap the list
 * reference itself rather than editing its contents, and nothing here notifies the list view of
 * the change.
 */
package com.zendarel.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.meldarix.wghserieslibrary.entity.MessageInfo;
import tw.com.lanleto.R;

public class MessageAdapter extends BaseAdapter {
    // 储存资料集
    private ArrayList<MessageInfo> msgDataList;
    private final Context context;

    public MessageAdapter(Context context, ArrayList<MessageInfo> mDatas) {
        this.context = context;
        msgDataList = mDatas;
    }

    public int getCount() {
        return msgDataList.size();
    }

    public Object getItem(int position) {
        return msgDataList.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.program_message_list_item, null);
            holder = new Holder();
            holder.tvRecordTime = convertView.findViewById(R.id.tvRecordTime);
            holder.tvMessageTitle = convertView.findViewById(R.id.tvMessageTitle);
            holder.ivDot = convertView.findViewById(R.id.ivDot);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        holder.tvMessageTitle.setText(msgDataList.get(position).getTitle());
        // 已讀的訊息隱藏未讀圓點
        if (msgDataList.get(position).getIsRead() == 1)
            holder.ivDot.setVisibility(View.INVISIBLE);
        else
            holder.ivDot.setVisibility(View.VISIBLE);
        return convertView;
    }

    // a public method to clear
    public void clear() {
        // After this, getCount and getView dereference a null list, so add must be called before
        // the adapter is drawn again.
        msgDataList = null;
    }

    public void add(ArrayList<MessageInfo> mData) {
        // Keeps the caller's list rather than copying it. The caller must call
        // notifyDataSetChanged for the list view to refresh.
        msgDataList = mData;
    }

    private static class Holder {
        TextView tvRecordTime;
        TextView tvMessageTitle;
        ImageView ivDot;
    }
}
