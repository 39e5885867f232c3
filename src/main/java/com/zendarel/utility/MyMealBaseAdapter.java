/*
 * Builds the rows of a meal history list. Entries of mListType equal to -1 are date headers, and
 * every other entry is a MealRecord. getView inflates a fresh layout for each row. A header shows
 * the date with its weekday and, when a date comment exists, a tappable comment strip. A meal row
 * gets its calorie strip and separators from setView, a caption and colour from the meal-period
 * check in CommonFunction, and either the stored photo or an asset icon framed by
 * getRoundedCornerBitmap. mListData and mListType are read at the same position on every call, so
 * they must stay index-aligned.
 */
package com.zendarel.utility;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendarel.entity.CommonFunction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.lanritro.CalorieDetailActivity;
import tw.com.lanritro.CommentDetailActivity;
import tw.com.lanritro.ViewMealRecord;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.CommentData;
import tw.com.meldarix.wghserieslibrary.entity.MealLimit;
import tw.com.meldarix.wghserieslibrary.entity.MealRecord;
import tw.com.lanleto.R;

public class MyMealBaseAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Row payloads: date strings in yyyy/MM/dd form for header rows and MealRecord objects for
     * meal rows. Its size is the row count.
     */
    private final List<Object> mListData;
    /**
     * Row kinds at the same indexes as mListData. A value of -1 marks a date header, and getView
     * and setView treat any other value as a meal row.
     */
    private final List<Integer> mListType;
    /**
     * Meal period limits handed to CommonFunction.isLegalMealType to judge whether a meal's date
     * and time fit its type.
     */
    private final List<MealLimit> mListMelLimit;
    /**
     * Comments keyed by comment id. They are used both for a header's date comment and, in
     * setView, to decide whether a meal row gets the commented colours.
     */
    private final HashMap<Integer, CommentData> mMapCommentData;
    /**
     * Per-day comment state, keyed by the same yyyy/MM/dd string that the header row holds.
     */
    private final HashMap<String, ViewMealRecord.DateComment> mMapDateComment;
    private final CommonFunction commonfun = new CommonFunction();
    private final DatabaseHelper dbHelper;

    public MyMealBaseAdapter(Context context,List<Object> Datas,List<Integer> types, List<MealLimit> mListMealLimit, HashMap<Integer, CommentData> mapCommentData, HashMap<String, ViewMealRecord.DateComment> mapDateComment){
        mContext = context;
        mListData = Datas;
        mListType = types;
        mListMelLimit = mListMealLimit;
        mMapCommentData = mapCommentData;
        mMapDateComment = mapDateComment;
        // Database helper that getView queries on every meal row for meal names, icons and
        // pictures.
        dbHelper = DatabaseProvider.getInstance(context).getDatabaseHelper();
    }

    @Override
    public int getCount() {
        return mListData.size();
    }

    @Override
    public Object getItem(int position) {
        // Header rows have no item object, so callers get null for them.
        if(mListType.get(position) != -1) {
            return mListData.get(position);
        }else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SimpleDateFormat sdf;
        LayoutInflater mList = LayoutInflater.from(mContext);
        View view = null;
        try {
            // Each row is inflated anew and convertView is never used, so no state from a previous
            // row has to be cleared.
            if(mListType.get(position) == -1) {//日期
                String str_date;
                view = mList.inflate(R.layout.title_item, null);
                str_date = mListData.get(position).toString();
                // Locale.US keeps the parsing independent of the device locale. A string that does
                // not match makes parse throw; the outer catch swallows it, and the inflated
                // header is returned without a title.
                sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                Date date = sdf.parse(str_date);
                Calendar c1 = Calendar.getInstance();
                if (date != null) {
                    c1.setTime(date);
                }
                String Item_day = null;
                // Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, so a value of 4
                // picks the Wednesday string.
                switch (c1.get(Calendar.DAY_OF_WEEK)) {
                    case 1:Item_day = mContext.getResources().getString(R.string.Sunday);
                        break;
                    case 2:Item_day = mContext.getResources().getString(R.string.Monday);
                        break;
                    case 3:Item_day = mContext.getResources().getString(R.string.Tuesday);
                        break;
                    case 4:Item_day = mContext.getResources().getString(R.string.Wednesday);
                        break;
                    case 5:Item_day = mContext.getResources().getString(R.string.Thursday);
                        break;
                    case 6:Item_day = mContext.getResources().getString(R.string.Friday);
                        break;
                    case 7:Item_day = mContext.getResources().getString(R.string.Saturday);
                        break;
                    default:Item_day = " ";
                        break;
                }
                String str_title = str_date + " " + Item_day;
                TextView date_title = (TextView) view.findViewById(R.id.tvDate);
                date_title.setText(str_title);
                date_title.setTextColor(Color.BLACK);

                View rlComment = view.findViewById(R.id.rl_comment);
                ViewMealRecord.DateComment mDateComment = mMapDateComment.get(str_date);
                // A date comment counts only when its CommentId is positive; anything else gives a
                // plain white header with the strip hidden.
                if (mDateComment != null && mDateComment.CommentId > 0) {
                    rlComment.setVisibility(View.VISIBLE);
                    // The border colour is applied even to continued comments. Such a header keeps
                    // the coloured background but hides the strip, and the text appears only on
                    // headers whose comment is not marked continued.
                    view.setBackgroundColor(mContext.getResources().getColor(R.color.meal_history_comment_border));
                    if (mDateComment.isContinued) {
                        rlComment.setVisibility(View.GONE);
                    } else {
                        // If the id has no entry in mMapCommentData, the strip stays visible with
                        // the layout's own text and no click handler.
                        final CommentData mComment = mMapCommentData.get(mDateComment.CommentId);
                        if (mComment != null) {
                            TextView tvComment = view.findViewById(R.id.tvComment);
                            tvComment.setText(mComment._Comment + mContext.getString(R.string.meal_history_more));
                            // The listener captures mComment, so the detail screen receives the
                            // server id, display name, date and content of the comment shown on
                            // this header.
                            rlComment.setOnClickListener(v -> {
                                Intent intent = new Intent();
                                intent.setClass(mContext, CommentDetailActivity.class);
                                //找出詳細資料
                                intent.putExtra("ServerId",mComment._ServerId);
                                intent.putExtra("DisplayName",mComment._DisplayName);
                                intent.putExtra("CommentDate",mComment._CommentDate);
                                intent.putExtra("Content",mComment._Content);
                                mContext.startActivity(intent);
                            });
                        }
                    }
                } else {
                    rlComment.setVisibility(View.GONE);
                    view.setBackgroundColor(Color.WHITE);
                }
            } else {
                final MealRecord mealRecord = (MealRecord) mListData.get(position);
                view = mList.inflate(R.layout.meal_allview_layout, null);
                // setView runs before the caption and picture are filled, and it only touches the
                // backgrounds, the calorie strip and the separators.
                setView(view,position, mealRecord);
                String mealtype = mealRecord.getMealType();
                String mealdate = mealRecord.getMealDate();
                String mealtime = mealRecord.getMealTime();
                int serverId = mealRecord.getServerId();
                // A record counts as uploaded only when it has a non-zero server id and an update
                // flag of 0. Only then are its photo and the legal-type icon used.
                int updateFlag = mealRecord.getUpdateFlag();//判斷是否連線資料
                String mealNMTEst = dbHelper.getNameByMealTypeId(mealtype);
                String mealName = commonfun.getMealRealName(mContext,mealNMTEst);

                //判斷餐食類型
                int MealJudgment = commonfun.isLegalMealType(mListMelLimit, mealdate + " " + mealtime, mealtype);
                // This asset icon remains for records that are not uploaded. Each branch of the
                // switch replaces it only for uploaded records.
                String iconPath = "img/not_uploaded.png";
                TextView mealText = view.findViewById(R.id.tvContent);
                // Only the first picture of the returned array is stored on the record and used
                // for the row photo.
                byte[][] btDatas = dbHelper.getMealPicturesByMealRecordIdPart1(mealRecord.getMealRecordId());
                mealRecord.setBtImg1(btDatas[0]);
                // Frame colour passed to getRoundedCornerBitmap; transparent leaves no visible
                // border.
                int b = Color.TRANSPARENT;
                switch (MealJudgment) {
                    case 0:
                        if (serverId != 0 && updateFlag == 0)
                            iconPath = dbHelper.getMealTypeLegalIconByMealTypeId(mealtype);
                        mealText.setTextColor(Color.BLACK);
                        mealText.setText(mealtime + " " + mealName);
                        break;
                    case 1:
                        if (serverId != 0 && updateFlag == 0)
                            iconPath = dbHelper.getMealTypeLegalIconByMealTypeId(mealtype);
                        mealText.setTextColor(Color.RED);
                        mealText.setText(mealtime + " " +
                                mealName + " " + "(" + mContext.getResources().getString(R.string.no_eat_period) + ")");
                        b = Color.RED;
                        break;
                    default:
                        if (serverId != 0 && updateFlag == 0)
                            iconPath = dbHelper.getMealTypeLegalIconByMealTypeId(mealtype);
                        mealText.setTextColor(Color.RED);
                        mealText.setText(mealtime + " " +
                                mealName + " " + "(" + mContext.getResources().getString(R.string.not_right_meal_period) + ")");
                        b = Color.RED;
                        break;
                }
                ImageView mealPhoto = (ImageView) view.findViewById(R.id.ivMealIcon);
                AssetManager am = mContext.getAssets();
                // The stored photo is shown only for uploaded records that have picture bytes.
                // Every other case falls back to the icon at iconPath.
                if (mealRecord.getBtImg1() != null && serverId != 0 && updateFlag == 0) {
                    try {
                        byte[] data = mealRecord.getBtImg1();
                        Bitmap bitmap = commonfun.decodeFile(data, 60);
                        mealPhoto.setImageBitmap(getRoundedCornerBitmap(bitmap, b));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    try {
                        // The asset stream is read fully into bytes, so the same decodeFile call
                        // handles both photos and icons.
                        BufferedInputStream bmp = new BufferedInputStream(am.open(iconPath));//拿到 assert 圖片
                        byte[] data = commonfun.convertInputStreamToByteArray(bmp);
                        Bitmap bitmap = commonfun.decodeFile(data, 60);
                        mealPhoto.setImageBitmap(getRoundedCornerBitmap(bitmap, b));
                        bmp.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                //餐食註解
                String memo = mealRecord.getMemo();
                TextView mealMemo = (TextView) view.findViewById(R.id.tvRemarks);
                mealMemo.setText(memo);
            }
        } catch ( Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Commented meals get the comment background with white calorie text, and others get the plain
     * background with text in the comment-border colour. Because getView gives each row a fresh
     * layout, the separator logic below only hides views and never has to restore them.
     */
    private void setView(View v, final int position, final MealRecord mealRecord) {
        RelativeLayout rlInnerBg = v.findViewById(R.id.rl_inner_bg);
        View rlCalorie = v.findViewById(R.id.rl_Calorie);
        View space = v.findViewById(R.id.space);
        View splitLine = v.findViewById(R.id.split_line);
        TextView tvCalorie = v.findViewById(R.id.tvCalorie);
        TextView tvCalorieDetail = v.findViewById(R.id.tvCalorieDetail);
        CommentData mComment = mMapCommentData.get(mealRecord.getCommentID());
        if (mComment != null) {
            rlInnerBg.setBackgroundResource(R.color.meal_history_comment_bg);
            rlCalorie.setBackgroundResource(R.drawable.calorie_bg);
            tvCalorie.setTextColor(Color.WHITE);
            tvCalorieDetail.setTextColor(Color.WHITE);
        } else {
            rlInnerBg.setBackgroundResource(R.color.meal_history_no_comment_bg);
            rlCalorie.setBackgroundResource(R.drawable.calorie_bg2);
            tvCalorie.setTextColor(mContext.getResources().getColor(R.color.meal_history_comment_border));
            tvCalorieDetail.setTextColor(mContext.getResources().getColor(R.color.meal_history_comment_border));
        }
        // 查看熱量資訊
        if (mealRecord.getHeat() != -1) {
            tvCalorie.setText(mContext.getString(R.string.meal_history_calorie) + " "
                    + (int) mealRecord.getHeat() + " " + mContext.getString(R.string.kcal));
            rlCalorie.setVisibility(View.VISIBLE);
            // A tap opens the calorie detail screen keyed by the meal's server id, not its local
            // record id.
            rlCalorie.setOnClickListener(v1 -> {
                Intent intent = new Intent();
                intent.setClass(mContext, CalorieDetailActivity.class);
                //找出詳細資料
                intent.putExtra("MealId",mealRecord.getServerId());
                mContext.startActivity(intent);
            });
        } else {
            rlCalorie.setVisibility(View.INVISIBLE);
        }
        // Separators depend on the neighbouring rows. A header before and after hides the split
        // line, and a header before with a meal after drops the spacer. A meal before with a
        // header after hides the split line, and meals on both sides drop the spacer. Reading
        // position - 1 requires a row before every meal row, which holds when each day's meals
        // follow their date header.
        if (position + 1 != getCount()) {/*最後一個多1，所以* mList.size()要-1*/
            if (mListType.get(position - 1) == -1 && mListType.get(position + 1) == -1)
                splitLine.setVisibility(View.INVISIBLE);
            else if (mListType.get(position - 1) == -1 && mListType.get(position + 1) != -1)
                space.setVisibility(View.GONE);
            else if (mListType.get(position - 1) != -1 && mListType.get(position + 1) == -1)
                splitLine.setVisibility(View.INVISIBLE);
            else
                space.setVisibility(View.GONE);
        } else {
            // For the final row only the previous row is checked, so a lone meal under its header
            // loses the split line.
            if (mListType.get(position - 1) == -1)
                splitLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clips the bitmap to a rounded rectangle with radius 20 and draws a 5 pixel border in the
     * given colour, keeping the source's size. A null bitmap throws, and getView's handlers absorb
     * it.
     */
    private Bitmap getRoundedCornerBitmap(Bitmap bitmap,int DRAWABLE) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Starts fully transparent so the corners outside the mask stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);//設置圖片背景顏色
        // This fill only acts as a mask. With SRC_IN, the next draw keeps bitmap pixels only where
        // this rounded rectangle was painted, so the fill's own colour never shows.
        canvas.drawRoundRect(rectF, 20, 20, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // A fresh paint without the transfer mode draws the border on top of the clipped image.
        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setColor(DRAWABLE);//設置圖片邊框顏色
        paint1.setStrokeWidth(5);
        canvas.drawRoundRect(rectF, 20, 20, paint1);

        return output;
    }
}
