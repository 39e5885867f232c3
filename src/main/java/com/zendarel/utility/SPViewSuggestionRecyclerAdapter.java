/*
 * Binds suggestion entries to RecyclerView rows, each showing an avatar, a sender line, the date,
 * the title and an optional star score. The constructor decides once whether there is data. With a
 * null or empty list, it stores a single null placeholder so the list still has one row, which
 * onBindViewHolder hides. Taps are reported with the row's current adapter position to the
 * listener set through setOnRecyclerItemClick.
 */
package com.zendarel.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zendarel.entity.CommonFunction;

import java.util.ArrayList;
import java.util.List;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.SuggestionListEntity;
import tw.com.lanleto.R;

public  class SPViewSuggestionRecyclerAdapter extends RecyclerView.Adapter<SPViewSuggestionRecyclerAdapter.ViewHolder> {
    private final List<SuggestionListEntity> mSuggestionList;
    /**
     * Fixed at construction, so every bound row is either a real entry or the placeholder, and the
     * hidden layout never has to be made visible again.
     */
    private final boolean mHasData;
    private final CommonFunction commFun = new CommonFunction();
    private final DatabaseHelper dbHelper;
    private final Context mContext;
    private OnRecyclerItemClick mListener;
    /**
     * When false, the score view is hidden on every row.
     */
    private final boolean showStarScore;

    public SPViewSuggestionRecyclerAdapter(Context context, boolean showStar, List<SuggestionListEntity> suggestionListEntity) {
        mContext = context;
        showStarScore = showStar;
        dbHelper = DatabaseProvider.getInstance(mContext).getDatabaseHelper();
        // For example, an empty list gives mHasData false and a getItemCount of 1.
        mHasData = suggestionListEntity != null && suggestionListEntity.size() > 0;
        if (mHasData) {
            mSuggestionList = suggestionListEntity;
        } else {
            mSuggestionList = new ArrayList<>();
            // The null entry only gives the placeholder row a position. It is never read, because
            // binding checks mHasData first.
            mSuggestionList.add(null);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView ivAvatar;
        private final TextView tvSPName;
        private final TextView tvContent;
        private final TextView tvDate;
        private final TextView tvRanking;
        private final ConstraintLayout spViewSuggestionItemLayout;

        ViewHolder(View itemView) {
            super(itemView);

            ivAvatar = itemView.findViewById(R.id.ivAvatar);
            tvSPName = itemView.findViewById(R.id.tvSPName);
            tvContent = itemView.findViewById(R.id.tvContent);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvRanking = itemView.findViewById(R.id.tvRanking);
            spViewSuggestionItemLayout = itemView.findViewById(R.id.spViewSuggestionItemLayout);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent but not attached to it, as RecyclerView requires for its
        // items.
        View itemview = LayoutInflater.from(parent.getContext()).inflate(R.layout.sp_viewsuggestion_new_layout, parent, false);
        return new ViewHolder(itemview);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        if (mHasData) {
            final SuggestionListEntity curPosSuggestionListEntity = mSuggestionList.get(position);

            Bitmap bm = null;
            try {
                String UserName = curPosSuggestionListEntity.getUserName();
                // The avatar is looked up in the database by user name on every bind. Any failure
                // is printed and treated as no picture.
                byte[] data = dbHelper.getPictureByUserName(UserName);
                if (data != null && data.length > 0) {
                    bm = commFun.decodeFile(data, 70);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bm != null) {
                holder.ivAvatar.setImageBitmap(bm);
            } else {

                // Without a stored picture, entries whose week-comment flag is "1" get the
                // services default avatar, and all others get the week-comment avatar.
                if (curPosSuggestionListEntity.getIsWeekComment().equals("1")) {
                    holder.ivAvatar.setImageResource(R.drawable.services_default_avatar);
                } else {
                    holder.ivAvatar.setImageResource(R.drawable.week_comment_avatar);
                }
            }

            String strSPName;
            // The same flag picks the suffix after the display name: the company reminder text for
            // "1", and the question text otherwise.
            if (curPosSuggestionListEntity.getIsWeekComment().equals("1")) {
                strSPName = curPosSuggestionListEntity.getDisplayName() + " "+ mContext.getResources().getString(R.string.company_reminds_you);
            } else {
                strSPName = curPosSuggestionListEntity.getDisplayName() + " "+ mContext.getResources().getString(R.string.strspquestion);
            }
            holder.tvSPName.setText(strSPName);
            holder.tvDate.setText(curPosSuggestionListEntity.getDate());
            String strTitle = curPosSuggestionListEntity.getTitle();
            holder.tvContent.setText(strTitle);
            String strRanking = curPosSuggestionListEntity.getRanking();
            // When scores are shown, the ranking maps as follows. Null, "0" or "" shows an empty
            // star with no number, and "-1" hides the view. Any other string is printed on a
            // filled star, so "4" shows 4 on the filled background.
            if (showStarScore) {
                if (strRanking != null) {
                    if (strRanking.equals("-1")) {
                        holder.tvRanking.setVisibility(View.INVISIBLE);
                    } else if (strRanking.equals("0") || strRanking.equals("")) {
                        // 空心星星-->未評分
                        holder.tvRanking.setText("");
                        holder.tvRanking.setBackgroundResource(R.drawable.sp_reply_star_empty_light);
                        holder.tvRanking.setVisibility(View.VISIBLE);
                    } else {
                        holder.tvRanking.setText(strRanking);
                        holder.tvRanking.setBackgroundResource(R.drawable.sp_reply_star_filled);
                        holder.tvRanking.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.tvRanking.setText("");
                    holder.tvRanking.setBackgroundResource(R.drawable.sp_reply_star_empty_light);
                    holder.tvRanking.setVisibility(View.VISIBLE);
                }
            } else {
                holder.tvRanking.setVisibility(View.INVISIBLE);
            }
            // The position is read when the tap happens rather than captured at bind time, so it
            // stays correct after items move. Nothing is reported while no listener is set.
            holder.itemView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onItemClick(holder.getBindingAdapterPosition());
                }
            });
        } else {
            // INVISIBLE hides the placeholder's content while keeping its height.
            holder.spViewSuggestionItemLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mSuggestionList.size();
    }

    /**
     * Can be set at any time. Rows bound earlier see the new listener, because their click handler
     * reads mListener on each tap.
     */
    public void setOnRecyclerItemClick(OnRecyclerItemClick listener) {
        mListener = listener;
    }
}
