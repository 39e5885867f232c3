/*
 * Binds recent cheering messages to ListView rows and lets the user like, dislike or reply to each
 * one from its row. Each row keeps the message id in a tvMsId text view. The like and dislike
 * handlers read that id back from the clicked icon's parent and send a command through CheeringAPI
 * with the logged-in user's name and password. They then bump the shown counters by parsing their
 * text and write the new counts into the shared message list. Marking a message clears its
 * haveMark flag, which getView checks on every rebind, and the reply icon opens
 * UrgeMessageReplyPage with the chosen message and the group id.
 */
package com.zendarel.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.MyDispatchTouchTextView;

import java.util.List;

import tw.com.lanritro.UrgeMessageReplyPage;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class UrgeRecentlyMsgInfoAdapter extends BaseAdapter {

    private final Activity mActivity;
    /**
     * Given to each content text view through setRootListView.
     */
    private final ListView listView;
    private final List<Parcelable> mListUrgeRecentlyMsgInfo;
    private final CommonFunction commonfun = new CommonFunction();
    private final DatabaseHelper dbHelper;
    /**
     * Read once from the database when the adapter is built; its name and password go with every
     * like or dislike upload.
     */
    private final UserInfo userInfo;
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();
    /**
     * Passed unchanged to the reply page as the GroupIdF extra.
     */
    private final String mGroupIdF;

    public UrgeRecentlyMsgInfoAdapter(Activity activity, ListView listView, List<Parcelable> listUrgeRecentlyMsgInfo, String GroupIdF) {
        mActivity = activity;
        this.listView = listView;
        mListUrgeRecentlyMsgInfo = listUrgeRecentlyMsgInfo;
        mGroupIdF = GroupIdF;
        DatabaseProvider databaseProvider = DatabaseProvider.getInstance(activity);
        dbHelper = databaseProvider.getDatabaseHelper();
        userInfo = dbHelper.getLoginUserInfo();
    }

    /**
     * All views are looked up once when a row is inflated and kept here, so binding a recycled row
     * skips findViewById.
     */
    private static class UrgeRecentlyMsgViewHolder
    {
        TextView tvName;
        MyDispatchTouchTextView tvContent;
        TextView tvGoodCount;
        TextView tvBadCount;
        TextView tvReplyCount;
        TextView tvMinutesAgo;
        TextView tvMsId;
        ImageView ivAvatar;
        ImageView ivGood;
        ImageView ivBad;
        ImageView ivReply;
        RelativeLayout rlUrgeMain;
    }

    @Override
    public int getCount() {
        return mListUrgeRecentlyMsgInfo.size();
    }

    @Override
    public Object getItem(int position) {
        return mListUrgeRecentlyMsgInfo.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        UrgeRecentlyMsgViewHolder holder;
        // Every list element must be an UrgeRecentlyMsgInfo, or this cast fails.
        UrgeRecentlyMsgInfo info = (UrgeRecentlyMsgInfo) mListUrgeRecentlyMsgInfo.get(position);
        if (view == null) {
            view = LayoutInflater.from(mActivity).inflate(R.layout.urge_main_layout, null);
            holder = new UrgeRecentlyMsgViewHolder();
            holder.tvName = view.findViewById(R.id.tvName);
            holder.tvContent = view.findViewById(R.id.tvContent);

            // Lets long message text scroll inside the text view itself.
            holder.tvContent.setMovementMethod(new ScrollingMovementMethod());
            //關鍵的部分，將Custom TextView 實作方法丟進來
            holder.tvContent.setRootListView(listView);

            holder.tvGoodCount = view.findViewById(R.id.tvGoodCount);
            holder.tvBadCount = view.findViewById(R.id.tvBadCount);
            holder.tvReplyCount = view.findViewById(R.id.tvReplyCount);
            holder.tvMinutesAgo = view.findViewById(R.id.tvMinutesAgo);
            holder.tvMsId = view.findViewById(R.id.tvMsId);
            holder.ivAvatar = view.findViewById(R.id.ivAvatar);
            holder.ivGood = view.findViewById(R.id.ivGood);
            holder.ivBad = view.findViewById(R.id.ivBad);
            holder.ivReply = view.findViewById(R.id.ivReply);
            holder.rlUrgeMain = view.findViewById(R.id.rlUrgeMain);
            view.setTag(holder);
        } else {
            holder = (UrgeRecentlyMsgViewHolder) view.getTag();
        }

        //取大頭貼
        String createUserName = info.getSenderName();
        // A new thread loads the sender's avatar on every bind, with the default drawable passed
        // in.
        new Thread(new AvatarImageRunnable(dbHelper, commonfun, holder.ivAvatar, R.drawable.urge_default_avatar, createUserName)).start();

        //留訊息id，點擊時用來找出對應的訊息
        holder.tvMsId.setText(String.valueOf(info.getMessId()));

        //名字
        holder.tvName.setText(info.getDisplayName());

        //幾分鐘前
        String createDate = info.getCreateDate();
        // The creation date is turned into a relative time by GetDateTimeUtil and wrapped in
        // brackets.
        String reDefinemath = "(" + new GetDateTimeUtil().compareCurrentTime(createDate, mActivity) + ")";
        holder.tvMinutesAgo.setText(reDefinemath);

        //文章訊息
        String message = info.getMessage();
        message = CommonFunction.parseMultiLanguageCheerMessage(mActivity, message);
        holder.tvContent.setText(message);

        //按讚圖示顯示
        if (info.getMark1Count() > 0) {
            // The _g drawable marks a message with at least one like, and the _f drawable a
            // message with none.
            holder.ivGood.setImageResource(R.drawable.icon_hand_good_g);
        } else {
            holder.ivGood.setImageResource(R.drawable.icon_hand_good_f);
        }

        // Only a message whose haveMark1 flag is set gets a like handler.
        if (info.getHaveMark1()) {
            holder.ivGood.setOnClickListener(view1 -> {
                // The handler finds the message id and counters through the icon's parent view
                // rather than the holder, so that parent must contain tvMsId and the counter
                // views.
                View parentRow = (View) view1.getParent();
                TextView tvMsId = parentRow.findViewById(R.id.tvMsId);
                String msId = tvMsId.getText().toString();
                // The L10N upload is used when the theme helper reports localisation support; both
                // calls send command "40" for this message id with a null last argument.
                if (CustomThemeHelper.getInstance().supportL10N()) {
                    cheeringAPI.uploadCommand_L10N(userInfo.getUserName(), userInfo.getUserPwd(), msId, "40", null);
                } else {
                    cheeringAPI.uploadCommand(userInfo.getUserName(), userInfo.getUserPwd(), msId, "40", null);
                }

                TextView tvGoodCount = parentRow.findViewById(R.id.tvGoodCount);
                // Counters are parsed from their current text, and both the like and the reply
                // counter go up: a row showing 3 likes and 5 replies becomes 4 and 6, and these
                // values are stored back into the list below.
                int countGood = Integer.parseInt(tvGoodCount.getText().toString()) + 1;
                tvGoodCount.setText(String.valueOf(Integer.parseInt(tvGoodCount.getText().toString()) + 1));
                ImageView ivGood = parentRow.findViewById(R.id.ivGood);
                ivGood.setImageResource(R.drawable.icon_hand_good_g);

                TextView tvReplyCount = parentRow.findViewById(R.id.tvReplyCount);
                int countReply = Integer.parseInt(tvReplyCount.getText().toString()) + 1;
                tvReplyCount.setText(String.valueOf(Integer.parseInt(tvReplyCount.getText().toString()) + 1));
                ImageView ivReply = parentRow.findViewById(R.id.ivReply);
                ivReply.setImageResource(R.drawable.icon_message_g);

                //更新列表中的資料
                for (int i = 0; i < mListUrgeRecentlyMsgInfo.size(); i++) {
                    // Every list entry with a matching id gets the new counts and has haveMark1
                    // cleared, so the next bind of that message attaches no like handler.
                    UrgeRecentlyMsgInfo infoG = (UrgeRecentlyMsgInfo) mListUrgeRecentlyMsgInfo.get(i);
                    if (msId.equals(String.valueOf(infoG.getMessId()))) {
                        infoG.setMark1Count(countGood);
                        infoG.setRelayCount(countReply);
                        //設定禁用，使不再有點選功能
                        infoG.setHaveMark1(false);
                    }
                }

                // Removes this handler from the icon at once, so a second tap before the row is
                // rebound sends nothing.
                view1.setOnClickListener(null);
            });
        } else {
            // Clears any handler a recycled row still carries from an earlier message that was
            // likeable.
            holder.ivGood.setOnClickListener(null);
        }

        //按噓圖示顯示
        if (info.getMark3Count() > 0) {
            holder.ivBad.setImageResource(R.drawable.icon_hand_bad_g);
        } else {
            holder.ivBad.setImageResource(R.drawable.icon_hand_bad_f);
        }

        if (info.getHaveMark3()) {
            // Follows the same flow as the like handler, with command "42" and the dislike
            // counter, icon and flag.
            holder.ivBad.setOnClickListener(view12 -> {
                View parentRow = (View) view12.getParent();
                TextView tvMsId = parentRow.findViewById(R.id.tvMsId);
                String msId = tvMsId.getText().toString();
                if (CustomThemeHelper.getInstance().supportL10N()) {
                    cheeringAPI.uploadCommand_L10N(userInfo.getUserName(), userInfo.getUserPwd(), msId, "42", null);
                } else {
                    cheeringAPI.uploadCommand(userInfo.getUserName(), userInfo.getUserPwd(), msId, "42", null);
                }

                // Despite their names, these variables hold the dislike counter and icon.
                TextView tvGoodCount = parentRow.findViewById(R.id.tvBadCount);
                int countGood = Integer.parseInt(tvGoodCount.getText().toString()) + 1;
                tvGoodCount.setText(String.valueOf(Integer.parseInt(tvGoodCount.getText().toString()) + 1));
                ImageView ivGood = parentRow.findViewById(R.id.ivBad);
                ivGood.setImageResource(R.drawable.icon_hand_bad_g);

                TextView tvReplyCount = parentRow.findViewById(R.id.tvReplyCount);
                int countReply = Integer.parseInt(tvReplyCount.getText().toString()) + 1;
                tvReplyCount.setText(String.valueOf(Integer.parseInt(tvReplyCount.getText().toString()) + 1));
                ImageView ivReply = parentRow.findViewById(R.id.ivReply);
                ivReply.setImageResource(R.drawable.icon_message_g);

                //更新列表中的資料
                for (int i = 0; i < mListUrgeRecentlyMsgInfo.size(); i++) {
                    UrgeRecentlyMsgInfo infoB = (UrgeRecentlyMsgInfo) mListUrgeRecentlyMsgInfo.get(i);
                    if (msId.equals(String.valueOf(infoB.getMessId()))) {
                        // Stores the new dislike and reply counts and clears haveMark3 for each
                        // matching entry.
                        infoB.setMark3Count(countGood);
                        infoB.setRelayCount(countReply);
                        //設定禁用，使不再有點選功能
                        infoB.setHaveMark3(false);
                    }
                }

                // Detaches the handler so a second tap does nothing until the row is rebound.
                view12.setOnClickListener(null);
            });
        } else {
            // Clears a handler that a recycled row may still carry.
            holder.ivBad.setOnClickListener(null);
        }

        //留言圖示顯示
        if (info.getRelayCount() > 0) {
            holder.ivReply.setImageResource(R.drawable.icon_message_g);
        } else {
            holder.ivReply.setImageResource(R.drawable.icon_message_f);
        }

        // The reply handler is attached on every bind, whatever the message's flags.
        holder.ivReply.setOnClickListener(view13 -> {
            try {
                View parentRow = (View) view13.getParent();
                TextView tvMsId = parentRow.findViewById(R.id.tvMsId);
                String msId = tvMsId.getText().toString();

                Intent intent = new Intent();
                for (int i = 0; i < mListUrgeRecentlyMsgInfo.size(); i++) {
                    UrgeRecentlyMsgInfo infoB = (UrgeRecentlyMsgInfo) mListUrgeRecentlyMsgInfo.get(i);
                    // Compares the numeric id, so a non-numeric tvMsId makes parseInt throw into
                    // the catch below; if no entry matches, the page still opens, without a
                    // msgData extra.
                    if (infoB.getMessId() == Integer.parseInt(msId)) {
                        intent.putExtra("msgData", (Parcelable) infoB);
                    }
                }
                intent.setClass(mActivity, UrgeMessageReplyPage.class);
                intent.putExtra("GroupIdF", mGroupIdF);
                mActivity.startActivity(intent);
            } catch (Exception e) {
                // Any failure while building or starting the intent is printed, and the tap
                // otherwise has no effect.
                e.printStackTrace();
            }
        });

        //顯示各項計數
        holder.tvGoodCount.setText(String.valueOf(info.getMark1Count()));
        // The counters are set last on each bind, and the click handlers parse this text, so it
        // must stay a plain integer.
        holder.tvBadCount.setText(String.valueOf(info.getMark3Count()));
        holder.tvReplyCount.setText(String.valueOf(info.getRelayCount()));

        return view;
    }
}
