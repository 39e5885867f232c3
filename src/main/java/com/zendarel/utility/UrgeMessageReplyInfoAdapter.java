/*
 * Shows a list of message replies, each row with the sender's avatar, display name, a relative
 * time and the message text. getView reuses rows through a Holder tag. On every bind it starts a
 * new thread to run AvatarImageRunnable for the avatar, and it formats the other fields on the
 * calling thread. Any exception while binding is shown as a short Toast instead of being thrown.
 */
package com.zendarel.utility;

import android.content.Context;
import android.os.Parcelable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.MyDispatchTouchTextView;

import java.util.List;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UrgeMessageReplyInfo;
import tw.com.lanleto.R;

public class UrgeMessageReplyInfoAdapter extends BaseAdapter {
	private final Context mContext;
	/**
	 * Elements are stored as Parcelable, but getView casts each one to UrgeMessageReplyInfo; any
	 * other type fails the cast and ends in the Toast.
	 */
	private final List<Parcelable> mListUrgeMessageReplyInfo;
	private final CommonFunction commonfun = new CommonFunction();
	private final DatabaseHelper dbHelper;
	private final ListView listView;

	public UrgeMessageReplyInfoAdapter(Context context, ListView listView,
									   List<Parcelable> listUrgeMessageReplyInfo) {

		dbHelper = DatabaseProvider.getInstance(context)
				.getDatabaseHelper();

		this.mContext = context;
		this.listView = listView;
		this.mListUrgeMessageReplyInfo = listUrgeMessageReplyInfo;

	}

	@Override
	public int getCount() {
		return mListUrgeMessageReplyInfo.size();
	}

	@Override
	public Object getItem(int position) {
		return mListUrgeMessageReplyInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they are unique but follow the order of the list.
		return position;
	}// 上面為必須要override的method

	private static class Holder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvMinutesAgo;
		MyDispatchTouchTextView tvContent;
	}

	// 下面即繪出各個訊息ListView Item的方法
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View listItemView = convertView;
		try {
			final UrgeMessageReplyInfo info = (UrgeMessageReplyInfo) mListUrgeMessageReplyInfo
					.get(position);
			Holder holder;

			if (convertView == null) {
				listItemView = LayoutInflater.from(mContext).inflate(
						R.layout.urge_msgreply_layout, null);

				holder = new Holder();

				holder.ivAvatar = (ImageView) listItemView
						.findViewById(R.id.ivAvatar);
				holder.tvName = (TextView) listItemView
						.findViewById(R.id.tvName);
				holder.tvMinutesAgo = (TextView) listItemView
						.findViewById(R.id.tvMinutesAgo);
				holder.tvContent = (MyDispatchTouchTextView) listItemView
						.findViewById(R.id.tvContent);
				// The scrolling movement method lets long message text scroll inside the view, and
				// the enclosing ListView is handed to the custom view through setRootListView.
				holder.tvContent.setMovementMethod(new ScrollingMovementMethod());
				holder.tvContent.setRootListView(listView);

				listItemView.setTag(holder);
			} else {
				listItemView = convertView;
				holder = (Holder) listItemView.getTag();
			}

			// 設定大頭照圖示
			String imageName = info.getSenderName();
			// Each bind starts a fresh thread and gives it the database helper, the shared
			// CommonFunction, this row's ImageView, the default avatar resource and the sender
			// name as the image name.
			Runnable runnable = new AvatarImageRunnable(dbHelper, commonfun,
					holder.ivAvatar, R.drawable.urge_default_avatar, imageName);
			new Thread(runnable).start();

			// 設定姓名
			String realName = info.getDisplayName();
			// Builds the name, a space, the localized say text and a full-width colon.
			String strName = realName + " "
					+ mContext.getResources().getString(R.string.say) + "：";
			holder.tvName.setText(strName);

			// 幾分鐘前
			String createDate = info.getCreateDate();
			// The relative time from GetDateTimeUtil, computed against the create date, is wrapped
			// in parentheses.
			String strExistTime = "("
					+ new GetDateTimeUtil().compareCurrentTime(createDate,
					mContext) + ")";

			holder.tvMinutesAgo.setText(strExistTime);

			// 訊息內容
			String message = info.getMessage();
			// The stored message goes through parseMultiLanguageCheerMessage before display
			// instead of being shown as stored.
			String parseMessage = CommonFunction
					.parseMultiLanguageCheerMessage(mContext, message);
			holder.tvContent.setText(parseMessage); // 設定訊息內容
		} catch (Exception ex) {
			// After a failure, the row returned is whatever listItemView held at that point,
			// filled only as far as binding got.
			Toast.makeText(mContext, ex.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		return listItemView;
	}

}
