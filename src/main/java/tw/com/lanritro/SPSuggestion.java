/*
 * Shows one conversation thread, either a question-and-answer exchange or a reminder comment with
 * its follow-up questions, built from local database rows into inflated message views inside a
 * scrolling list, and lets the user send new questions and rate a reminder with one to five stars.
 * Sending and rating go to started services whose results come back as broadcasts; the receivers
 * registered in onResume and dropped in onPause find the affected view by its child index in
 * linearScroll. When the screen is opened from a notification, a chain runs: user info fetch,
 * week-comment sync, nurse-QA sync, then a full rebuild of the list. Shared preferences publish
 * whether this screen is in the foreground, which thread it shows, and whether a sync is still
 * owed.
 */
package tw.com.lanritro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zendarel.entity.CommonFunction;
import com.zendarel.entity.FileProvider;
import com.zendarel.service.SendQuestionService;
import com.zendarel.service.SetStarRankingService;
import com.zendarel.service.SyncNurseQAService;
import com.zendarel.service.SyncWeekCommentsService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.MemberData;
import tw.com.meldarix.wghserieslibrary.entity.NurseQAEntity;
import tw.com.meldarix.wghserieslibrary.entity.WeekCommentEntity;
import tw.com.lanleto.R;

/**
 * Relies on dbHelper, userinfo, commonfun, initTitleBar and userLogoutAndShowDialog, which this
 * class uses but does not declare.
 */
public class SPSuggestion extends MainActivity {
    private static final String TAG = "SPSuggestion";
    /**
     * Upload states a user message can be built with; addMessageView turns them into a status
     * icon, a view tag ("uploading", "error" or "normal") and date visibility, and the retry click
     * reads that tag back.
     */
    private static final String STATUS_NORMAL = "normal";
    private static final String STATUS_IS_UPLOADING = "isUploading";
    private static final String STATUS_NOT_UPLOAD = "notUpload";
    /**
     * Action strings for the intent filters registered in registerReceivers and, for the two sync
     * services, also sent as the "action" extra so their result broadcasts match the same filter.
     */
    public static final String SetStarRankingService = "WowGoHealth_SET_STAR_RANKING_SERVICE";

    public static final String SyncNurseQAService = "WowGoHealth_SP_SUGGESTION_SYNC_NURSE_QA_SERVICE";
    public static final String SyncWeekCommentsService = "WowGoHealth_SP_SUGGESTION_SYNC_WEEK_COMMENTS_SERVICE";
    public static final String NotificationMsgService = "WowGoHealth_SP_SUGGESTION_NOTIFICATION_MSG_SERVICE";
    /**
     * Keys in the private preference file; the foreground flag and the two header keys are set in
     * onResume and reset in onPause, so they describe this screen only while it is visible.
     */
    public static final String prefFileName = "prefSPSuggestion";
    public static final String prefIsInForeground = "prefIsSPSuggestionInForeground";
    public static final String prefHeaderIsWeekComment = "prefHeaderIsWeekComment";
    public static final String prefHeaderServerId = "prefHeaderServerId";
    /**
     * Set true after a star rating is stored or week comments sync successfully.
     */
    public static final String prefListNeedRefresh = "prefListNeedRefresh";
    /**
     * True while a sync could not finish (offline or a failed step), false once the nurse-QA step
     * succeeds or a resume starts fresh.
     */
    public static final String prefNeedSync = "prefNeedSync";
    private ViewGroup rootLayout;
    private ScrollView scrollView;
    private ProgressBar progressBar;
    private LinearLayout linearScroll;
    /**
     * "0" selects a question-and-answer thread; any other value is treated as a reminder thread,
     * and onResume checks for "1" specifically.
     */
    private String headerIsWeekComment;
    private int headerServerId;
    private String fromActivity;
    /**
     * Tracks the keyboard state seen by keyboardLayoutListener so the scroll for a newly shown
     * keyboard happens once per appearance.
     */
    private boolean isKeyboardShow = false;
    /**
     * Set whenever a view is added; the layout listener then scrolls to the bottom and clears it,
     * except while isInitScroll is still true.
     */
    private boolean isAddView = false;
    private boolean isInitScroll = true;
    /**
     * Set in onPause so onResume can tell a real return from the first resume after onCreate.
     */
    private boolean isThroughPause = false;
    /**
     * Index the next added child will take in linearScroll; child 0 is kept across rebuilds, so a
     * value of 1 means no message or rating row has been added.
     */
    private int linearAddViewPosition = 1;
    /**
     * Child index of the star rating row, -1 until addRatingBar runs.
     */
    private int linearStarViewPosition = -1;
    /**
     * Creation timestamps, formatted "yyyy-MM-dd HH:mm:ss", of questions whose upload result has
     * not arrived; duplicates are skipped, so two questions sent within the same second share one
     * entry.
     */
    private List<String> uploadingList = null;
    /**
     * Server id of the newest known nurse QA entry, sent with each new question and replaced by
     * the id a successful send returns.
     */
    private int lastNurseQAId;

    private EditText editReply;
    private ImageView ivMessage;
    private TextView tvReply;
    private ImageView ivReply;

    private ResponseReceiver receiver;
    private BroadcastReceiver mMyBroadcastReceiver;
    private SharedPreferences sp;
    /**
     * Gives the reply bar a pressed look while a finger is down and fires onReplyClick on release;
     * the send icon has a plain and a blue variant depending on whether the text editor is open.
     */
    private final View.OnTouchListener onReplyTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // On release the normal look is restored first, and the click only counts if the
            // finger lifted inside the touched view's bounds.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                tvReply.setTextColor(getResources().getColor(R.color.online_advice_reply_text));
                ivMessage.setImageResource(R.drawable.sp_reply_message);
                if (editReply.getVisibility() != View.VISIBLE) {
                    ivReply.setImageResource(R.drawable.sp_reply_send);
                } else {
                    ivReply.setImageResource(R.drawable.sp_reply_send_blue);
                }

                if (isTouch(v, event)) {
                    onReplyClick(v);
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                tvReply.setTextColor(getResources().getColor(R.color.online_advice_reply_text_click));
                ivMessage.setImageResource(R.drawable.sp_reply_message_click);
                if (editReply.getVisibility() != View.VISIBLE) {
                    ivReply.setImageResource(R.drawable.sp_reply_send_click);
                } else {
                    ivReply.setImageResource(R.drawable.sp_reply_send_blue_click);
                }

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Dragging outside the view drops the pressed look; moving back inside does not
                // restore it, although a release there still counts as a click.
                if (!isTouch(v, event)) {
                    tvReply.setTextColor(getResources().getColor(R.color.online_advice_reply_text));
                    ivMessage.setImageResource(R.drawable.sp_reply_message);
                    if (editReply.getVisibility() != View.VISIBLE) {
                        ivReply.setImageResource(R.drawable.sp_reply_send);
                    } else {
                        ivReply.setImageResource(R.drawable.sp_reply_send_blue);
                    }
                }
            }

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }
    };

    /**
     * Handles the send-question result: "result" is the status code, "uploadPosition" the child
     * index of the message view, and "questionDate" the key in uploadingList.
     */
    private final BroadcastReceiver onSendQuestionService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            int uploadPosition = intent.getIntExtra("uploadPosition", -1);
            String questionDate = intent.getStringExtra("questionDate");
            // Success: the entry leaves uploadingList, the spinner is hidden and the formatted
            // send time appears, for example a stored time of 09:05:30 shows as 09:05 followed by
            // month/day,year.
            if (result.equals("0")) {
                int serverId = intent.getIntExtra("serverId", 0);
                uploadingList.remove(questionDate);
                // With no position (-1) only lastNurseQAId is updated; a position that no longer
                // holds a message view throws, and the exception is logged.
                if (uploadPosition != -1) {
                    try {
                        View convertView = linearScroll.getChildAt(uploadPosition);
                        ImageView ivMsgUploadStatus = convertView.findViewById(R.id.ivMsgUploadStatus);
                        ivMsgUploadStatus.setVisibility(View.GONE);
                        ivMsgUploadStatus.setTag(STATUS_NORMAL);

                        TextView tvDate = convertView.findViewById(R.id.tvDate);
                        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        SimpleDateFormat sdfDest = new SimpleDateFormat("HH:mm, MM/dd,yyyy", Locale.US);
                        Date date = sdfSource.parse(questionDate);
                        if (date != null) {
                            tvDate.setText(sdfDest.format(date));
                            tvDate.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "addMessageView setDate error: " + e);
                    }
                }
                lastNurseQAId = serverId;
            } else {
                // Failure: the icon switches to the error image with tag "error", which makes the
                // bubble tappable to resend; the entry stays in uploadingList, so the next
                // onResume rebuilds the list from the database.
                try {
                    View convertView = linearScroll.getChildAt(uploadPosition);
                    ImageView ivMsgUploadStatus = convertView.findViewById(R.id.ivMsgUploadStatus);
                    ivMsgUploadStatus.setImageResource(R.drawable.sp_reply_upload_error);
                    ivMsgUploadStatus.setTag("error");
                } catch (Exception e) {
                    Log.d(TAG, "onSendQuestionService error: " + e);
                }

                String errorStatus;
                // Code "4" shows the expired-plan text, "2" logs the user out with no toast, and
                // any other code shows the unstable-network text with the code appended, such as
                // "(3)".
                if (result.equals("4")) {
                    errorStatus = getResources().getString(R.string.plan_expired) + "(" + result + ")";
                } else {
                    if (result.equals("2")) {
                        userLogoutAndShowDialog();
                        return;
                    }
                    errorStatus = getResources().getString(R.string.network_not_stable) + "(" + result + ")";
                }
                Toast.makeText(SPSuggestion.this, errorStatus, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Handles the star-rating result; on success with a nonzero server id and ranking the ranking
     * is written to the local comment row and the list-refresh flag is set.
     */
    private final BroadcastReceiver onSetStarRankingService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Log.d(TAG, "onSetStarRankingService result: " + result);
            int ranking = intent.getIntExtra("ranking", 0);
            if (result.equals("0")) {
                int serverId = intent.getIntExtra("serverId", 0);
                if (serverId != 0 && ranking != 0) {
                    dbHelper.updateWeekCommentStarRankingByServerId(serverId, ranking);
                    SharedPreferences.Editor editor = getSharedPreferences(prefFileName, Activity.MODE_PRIVATE).edit();
                    editor.putBoolean(prefListNeedRefresh, true).apply();
                }
            } else {
                String strError;
                // Error codes follow the same split as the other receivers, but "4" and other
                // codes use ShowMsgDialog, whose button may leave the screen.
                if (result.equals("4")) {
                    strError = getResources().getString(R.string.plan_expired) + "(" + result + ")";
                    ShowMsgDialog(result, strError);
                } else {
                    if (result.equals("2")) {
                        userLogoutAndShowDialog();
                    } else {
                        strError = getResources().getString(R.string.network_not_stable) + "(" + result + ")";
                        ShowMsgDialog(result, strError);
                    }
                }
            }
            if (linearAddViewPosition != -1) {
                try {
                    // Whatever the result, the rating row is redrawn with the ranking carried by
                    // the intent and marked as rated, so further star taps only show the
                    // already-rated toast; failures are logged.
                    View convertView = linearScroll.getChildAt(linearStarViewPosition);
                    updateRatingUI(convertView, String.valueOf(ranking), true);
                } catch (Exception e) {
                    Log.d(TAG, "onSetStarRankingService: " + e);
                }
            }
        }
    };

    /**
     * Builds the screen from the launch extras "isWeekComment", "serverId" and "from"; any
     * exception during setup, including a missing "isWeekComment" extra, is reported through
     * commonfun.sendErrLog and leaves the rest of setup undone.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, and its result tells initTitleBar
        // whether the custom title is available.
        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sp_suggestion);

        try {
            initTitleBar(customTitle, getString(R.string.strSPmain), "", false, false, false, true, true);

            // The whole reply bar is hidden when the theme does not support replies, so no
            // question can be sent from this screen.
            if (!CustomThemeHelper.getInstance().supportOnlineAdviceReply()) {
                LinearLayout linearReply = findViewById(R.id.linearReply);
                linearReply.setVisibility(View.GONE);
            }

            // The editor starts hidden; the message icon, label and send icon share one touch
            // listener, and the first tap opens the editor instead of sending.
            editReply = findViewById(R.id.editReply);
            editReply.setVisibility(View.GONE);

            ivMessage = findViewById(R.id.ivMessage);
            ivMessage.setVisibility(View.VISIBLE);
            ivMessage.setOnTouchListener(onReplyTouchListener);


            tvReply = findViewById(R.id.tvReply);
            tvReply.setVisibility(View.VISIBLE);
            tvReply.setOnTouchListener(onReplyTouchListener);

            ivReply = findViewById(R.id.ivReply);
            ivReply.setVisibility(View.VISIBLE);
            ivReply.setOnTouchListener(onReplyTouchListener);


            progressBar = findViewById(R.id.progressBar);
            scrollView = findViewById(R.id.scrollView);
            linearScroll = findViewById(R.id.linearScroll);
            headerIsWeekComment = getIntent().getStringExtra("isWeekComment");
            headerServerId = getIntent().getIntExtra("serverId", 0);
            fromActivity = getIntent().getStringExtra("from");
            Log.d(TAG, "from: " + fromActivity);

            TextView tvSPTitle = findViewById(R.id.tvSPTitle);
            if (headerIsWeekComment.equals("0")) {
                tvSPTitle.setText(R.string.question_answer);
            } else {
                tvSPTitle.setText(R.string.reminding);
            }

            sp = getSharedPreferences(prefFileName, Activity.MODE_PRIVATE);

            // Created before initSetCommentList because that call adds the timestamps of questions
            // still uploading.
            uploadingList = new ArrayList<>();
            initSetCommentList(headerIsWeekComment, headerServerId);

            // When launched from the notification service the list is first drawn from local data,
            // then the progress bar stays up while the sync chain fetches newer data.
            if (fromActivity != null && fromActivity.equals("WghFirebaseMessagingService")) {
                progressBar.setVisibility(View.VISIBLE);
                getUserInfoService();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            commonfun.sendErrLog(ex, this, "SPSuggestion onCreate Exception");
        }
    }

    /**
     * Receivers go on the application context, which is why unRegisterReceivers and onPause
     * unregister through the same context; one ResponseReceiver instance serves both sync actions.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter("WowGoHealth_SED_QUESTION_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        //若有大於tiramisu版本(api33)即 將Receiver註冊成 RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(getApplicationContext(), onSendQuestionService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        intentFilter = new IntentFilter(SetStarRankingService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        //若有大於tiramisu版本(api33)即 將Receiver註冊成 RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(getApplicationContext(), onSetStarRankingService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // Now create an instance of the ResponseReceiver, which acts as our message subscriber
        receiver = new ResponseReceiver();
        // Now create an object of type IntentFilter
        intentFilter = new IntentFilter(SyncWeekCommentsService);
        // Set the intent filter to match the ResponseReceiver's custom broadcast intent
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        //若有大於tiramisu版本(api33)即 將Receiver註冊成 RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(getApplicationContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        intentFilter = new IntentFilter(SyncNurseQAService);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        //若有大於tiramisu版本(api33)即 將Receiver註冊成 RECEIVER_NOT_EXPORTED
        ContextCompat.registerReceiver(getApplicationContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Rebuilds the thread from the database: everything after child 0 is removed, then the header
     * entry, its follow-up questions with answers, and finally questions not yet on the server are
     * appended.
     */
    private void initSetCommentList(String isWeekComment, int serverId) {
        progressBar.setVisibility(View.GONE);

        //清除第一個之後的全部畫面
        if (linearAddViewPosition > 1) {
            // Removes linearAddViewPosition - 1 views starting at index 1; with views at 1 to 5
            // the counter is 6, so 5 views go and the counter returns to 1.
            linearScroll.removeViews(1, linearAddViewPosition - 1);
            linearAddViewPosition = 1;
        }
        List<NurseQAEntity> nurseQAEntities = null;
        // Question-and-answer thread: the header question appears as the user's message, its
        // answer as the staff message only when non-empty, and follow-ups are looked up by the
        // header question's id.
        if (isWeekComment.equals("0")) {
            NurseQAEntity nurseQAEntity = dbHelper.getNurseQAById(serverId);
            if (nurseQAEntity != null) {
                addMessageView(linearScroll, false, userinfo.getUserName(), userinfo.getUserDisplayName(),
                    nurseQAEntity.getQuestionDate(), nurseQAEntity.getQuestion(), STATUS_NORMAL);
                if (nurseQAEntity.getAnswer() != null && !nurseQAEntity.getAnswer().equals("")) {
                    addMessageView(linearScroll, true, nurseQAEntity.getDisplayName(), nurseQAEntity.getDisplayName(),
                        nurseQAEntity.getAnswerDate(), nurseQAEntity.getAnswer(), STATUS_NORMAL);
                }
                lastNurseQAId = nurseQAEntity.getNurseQAId();
                nurseQAEntities = dbHelper.getNurseQAListByHeaderNurseQAId(serverId);
            }
        } else {
            // Reminder thread: the comment appears as a staff message, followed by the rating row
            // when replies are supported, with follow-ups looked up by comment id; a reminder with
            // one answered follow-up gives comment at 1, rating at 2, question at 3, answer at 4.
            WeekCommentEntity weekCommentEntity = dbHelper.getWeekCommentByServerId(serverId);
            if (weekCommentEntity != null) {
                addMessageView(linearScroll, true, weekCommentEntity.getDisplayName(), weekCommentEntity.getDisplayName(),
                    weekCommentEntity.getTxDate(), weekCommentEntity.getComment(), STATUS_NORMAL);
                if (CustomThemeHelper.getInstance().supportOnlineAdviceReply()) {
                    addRatingBar(linearScroll, weekCommentEntity.getStarRanking().trim());
                }
                nurseQAEntities = dbHelper.getNurseQAListByHeaderCommentId(serverId);
            }
        }

        // Each follow-up adds its question and, when present, its answer; lastNurseQAId ends at
        // the id of the last item in the list.
        if (nurseQAEntities != null && nurseQAEntities.size() > 0) {
            for (NurseQAEntity item : nurseQAEntities) {
                addMessageView(linearScroll, false, userinfo.getUserName(), userinfo.getUserDisplayName(),
                    item.getQuestionDate(), item.getQuestion(), STATUS_NORMAL);
                if (item.getAnswer() != null && !item.getAnswer().equals("")) {
                    addMessageView(linearScroll, true, item.getDisplayName(), item.getDisplayName(),
                        item.getAnswerDate(), item.getAnswer(), STATUS_NORMAL);
                }
                lastNurseQAId = item.getNurseQAId();
            }
        }

        // Unsent questions come from a separate query; an "IsUploading" value of "1" shows a
        // spinner and records the creation time in uploadingList, any other value shows the error
        // icon so the user can resend.
        List<HashMap<String, String>> questionsList = dbHelper.getNotUploadQuestionListByServerId(isWeekComment, serverId);
        if (questionsList != null && questionsList.size() > 0) {
            for (HashMap<String, String> question : questionsList) {
                String uploadStatus = question.get("IsUploading");
                if (uploadStatus != null && uploadStatus.equals("1")) {
                    if (!uploadingList.contains(question.get("CreateDate"))) {
                        uploadingList.add(question.get("CreateDate"));
                    }
                    uploadStatus = STATUS_IS_UPLOADING;
                } else {
                    uploadStatus = STATUS_NOT_UPLOAD;
                }
                addMessageView(linearScroll, false, userinfo.getUserName(), userinfo.getUserDisplayName(),
                    question.get("CreateDate"), question.get("Question"), uploadStatus);
            }
        }

        //等待最後一句對話產生後再初始化 isInitScroll=false 避免讀取歷史對話時 一開始就跳至最後一句
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isInitScroll = false;
                isAddView = false;
            }
        }, 1000);
    }

    /**
     * Compares the event point, which is in the view's own coordinates, with the view's size,
     * edges included; on a 100 by 40 view the point (100, 40) counts as inside and (-1, 10) does
     * not.
     */
    private boolean isTouch(View view, MotionEvent event) {
        float mx = event.getX();
        float my = event.getY();
        float w = view.getWidth();
        float h = view.getHeight();
        return (mx >= 0f && mx <= w && my >= 0f && my <= h);
    }

    /**
     * Reattaches the layout listener and receivers dropped in onPause and publishes which thread
     * is visible, so code elsewhere can see this screen and its header id.
     */
    public void onResume() {
        super.onResume();
        attachKeyboardListeners();
        registerReceivers();

        sp.edit().putBoolean(prefIsInForeground, true).apply();
        sp.edit().putString(prefHeaderIsWeekComment, headerIsWeekComment).apply();
        sp.edit().putString(prefHeaderServerId, String.valueOf(headerServerId)).apply();
        sp.edit().putBoolean(prefNeedSync, false).apply();

        // Only a return after onPause, for a screen opened from the notification service, marks a
        // sync as owed; a reminder thread with nothing added yet (counter still 1) leaves at once
        // for the main page.
        if (fromActivity != null && fromActivity.equals("WghFirebaseMessagingService") && isThroughPause) {
            // 不會每次onResume重取，只有真的經過onPause再執行
            sp.edit().putBoolean(prefNeedSync, true).apply();
            //是母親提醒，就立刻轉跳
            if (headerIsWeekComment.equals("1") && linearAddViewPosition == 1) {
                goToSPMain();
            }
        }

        // A new-message notification broadcast restarts the whole sync chain, shows progress, and
        // sets isInitScroll so the rebuild keeps the view pinned to the bottom.
        mMyBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressBar.setVisibility(View.VISIBLE);
                sp.edit().putBoolean(prefNeedSync, false).apply();
                isThroughPause = false;
                getUserInfoService();
                isInitScroll = true;
                isAddView = false;
                Log.d(TAG, "mMyBroadcastReceiver");
            }
        };

        try {
            IntentFilter mIntentFilter = new IntentFilter(NotificationMsgService);
            //若有大於tiramisu版本(api33)即 將Receiver註冊成 RECEIVER_NOT_EXPORTED
            ContextCompat.registerReceiver(getApplicationContext(), mMyBroadcastReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Upload results that arrived while the receivers were unregistered were never applied, so
        // a non-empty uploadingList forces a rebuild from the database, where the stored status
        // decides each message's icon.
        if (uploadingList.size() > 0) {
            uploadingList.clear();
            initSetCommentList(headerIsWeekComment, headerServerId);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remembered so the next onResume knows the screen really went to the background.
        isThroughPause = true;
        progressBar.setVisibility(View.GONE);
        unRegisterReceivers();
        sp.edit().putBoolean(prefIsInForeground, false).apply();
        // Header keys are reset to empty strings, so preference readers see no visible thread
        // while this screen is paused.
        sp.edit().putString(prefHeaderIsWeekComment, "").apply();
        sp.edit().putString(prefHeaderServerId, "").apply();

        try {
            getApplicationContext().unregisterReceiver(mMyBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onPause unregisterReceiver error: " + e);
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each removal sits in its own try, so one listener or receiver that is not registered, which
     * throws IllegalArgumentException, does not keep the others registered.
     */
    private void unRegisterReceivers() {
        try {
            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "onDestroy removeOnGlobalLayoutListener error: " + ex);
        }

        try {
            getApplicationContext().unregisterReceiver(onSendQuestionService);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onDestroy unregisterReceiver error: " + e);
        }

        try {
            getApplicationContext().unregisterReceiver(onSetStarRankingService);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onDestroy unregisterReceiver error: " + e);
        }

        try {
            getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "onDestroy unregisterReceiver error: " + e);
        }
    }

    /**
     * Inflates a staff or user bubble, fills avatar, name and date, and appends it at index
     * linearAddViewPosition; the date string must be "yyyy-MM-dd HH:mm:ss" for the time to show.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addMessageView(LinearLayout parentView, boolean isDietitian, String userName,
                                String DisplayName, String date, String message, String uploadStatus) {
        LayoutInflater L = LayoutInflater.from(this);
        if (L != null) {
            // Inflating with a null parent means the root layout parameters in the XML are not
            // applied until addView gives the view its parent's defaults.
            final View convertView = L.inflate((isDietitian ? R.layout.sp_reply_dietitian : R.layout.sp_reply_user), null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftKeyboard();
                }
            });

            try {
                // The avatar is looked up by user name in the database; a missing or undecodable
                // picture keeps the layout's default image.
                byte[] picByte = dbHelper.getPictureByUserName(userName);
                if (picByte != null && picByte.length > 0) {
                    Bitmap bitmap = commonfun.decodeFile(picByte, 70);
                    ImageView ivAvatar = convertView.findViewById(R.id.ivAvatar);
                    ivAvatar.setImageBitmap(bitmap);
                }
            } catch (Exception e) {
                Log.d(TAG, "addMessageView setAvatar error: " + e);
            }

            TextView tvDisplayName = convertView.findViewById(R.id.tvDisplayName);
            tvDisplayName.setText(DisplayName);

            TextView tvDate = convertView.findViewById(R.id.tvDate);
            try {
                // The parsed time in milliseconds is stored as the date view's tag; the resend
                // click and onReplyClick read it back to rebuild the exact "yyyy-MM-dd HH:mm:ss"
                // key. A parse failure leaves an empty date and no tag.
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                SimpleDateFormat sdfDest = new SimpleDateFormat("HH:mm, MM/dd,yyyy", Locale.US);
                Date convertedDate = sdfSource.parse(date);
                if (convertedDate != null) {
                    tvDate.setTag(convertedDate.getTime());
                    tvDate.setText(sdfDest.format(convertedDate));
                }
            } catch (Exception e) {
                tvDate.setText("");
                Log.d(TAG, "addMessageView setDate error: " + e);
            }

            // Captured before the view is added, so it equals the child index this view will
            // occupy and is the position later sent with a resend.
            int uploadPosition = linearAddViewPosition;
            if (isDietitian) {
                // Staff replies are HTML rendered in a WebView on the page background color; the
                // sans-serif font wrapper is added only when the message has no font-family of its
                // own.
                WebView tvContent = convertView.findViewById(R.id.wvContent);
                //將基礎css代入message
                String css = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/></head><body bgcolor=\"#f1f3f5\">";
                //如果沒有font-family標籤也會套用css，如果有font-family標籤css會失效
                if (!message.contains("font-family")) {
                    css += "<font font-family=\"sans-serif\">";
                }
                String content = css + message;

                if (!message.contains("font-family")) {
                    content += "</font>";
                }
                String imgHtml = content + "</body></html>";
                setCommentContent(tvContent, imgHtml);
            } else {
                ImageView ivMsgUploadStatus = convertView.findViewById(R.id.ivMsgUploadStatus);
                // User messages show a spinner while uploading or an error image when not
                // uploaded, and in both cases hide the date until a successful send reveals it.
                if (uploadStatus.equals(STATUS_IS_UPLOADING)) {
                    ivMsgUploadStatus.setImageResource(R.drawable.sp_reply_sending);
                    ivMsgUploadStatus.setVisibility(View.VISIBLE);
                    ivMsgUploadStatus.setTag("uploading");
                    tvDate.setVisibility(View.INVISIBLE);
                } else if (uploadStatus.equals(STATUS_NOT_UPLOAD)) {
                    ivMsgUploadStatus.setImageResource(R.drawable.sp_reply_upload_error);
                    ivMsgUploadStatus.setVisibility(View.VISIBLE);
                    ivMsgUploadStatus.setTag("error");
                    tvDate.setVisibility(View.INVISIBLE);
                } else {
                    ivMsgUploadStatus.setVisibility(View.GONE);
                    ivMsgUploadStatus.setTag(STATUS_NORMAL);
                    tvDate.setVisibility(View.VISIBLE);
                }

                TextView tvContent = convertView.findViewById(R.id.tvMessage);
                tvContent.setText(message);
                tvContent.setVisibility(View.VISIBLE);

                ConstraintLayout layoutMessage = convertView.findViewById(R.id.layoutMessage);
                if (layoutMessage != null) {
                    layoutMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a bubble tagged "error" can be resent: it switches to the
                            // spinner, marks its database row as uploading by creation date, and
                            // starts the send again with its original time and position.
                            if (ivMsgUploadStatus.getTag().toString().equals("error")) {
                                ivMsgUploadStatus.setImageResource(R.drawable.sp_reply_sending);
                                ivMsgUploadStatus.setVisibility(View.VISIBLE);
                                ivMsgUploadStatus.setTag("uploading");
                                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                String questionDate = sdfSource.format(new Date((Long) tvDate.getTag()));
                                dbHelper.updateNurseQAStatusByCreateDate(questionDate, "1");
                                startSendQuestionService(uploadPosition, message, (Long) tvDate.getTag());
                            }
                        }
                    });
                }
            }

            // Setting isAddView before addView lets the layout pass triggered by the addition
            // scroll the list to the bottom.
            isAddView = true;
            parentView.addView(convertView);
            linearAddViewPosition++;
        }
    }

    /**
     * Appends the five-star row for a reminder and records its child index so result handlers and
     * the confirm dialog can find it again.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void addRatingBar(LinearLayout linearScroll, String rating) {
        LayoutInflater L = LayoutInflater.from(this);
        if (L != null) {
            final View convertView = L.inflate(R.layout.sp_reply_rating_bar, null);
            // A rating is treated as given when it is non-empty and not "0"; given ratings lock
            // the stars against new taps.
            boolean isRating = (rating != null && !rating.equals("") && !rating.equals("0"));
            updateRatingUI(convertView, rating, isRating);

            isAddView = true;
            linearScroll.addView(convertView);
            linearStarViewPosition = linearAddViewPosition;
            linearAddViewPosition++;
        }
    }

    /**
     * Redraws the five star buttons inside a rating row; each button's tag holds its star number 1
     * to 5, and the click listener keeps the isRating value passed to this call, so every redraw
     * replaces both.
     */
    private void updateRatingUI(View convertView, String rating, boolean isRating) {
        try {
            List<ImageButton> imageButtonList = new ArrayList<>();
            imageButtonList.add(convertView.findViewById(R.id.btnStar_1));
            imageButtonList.add(convertView.findViewById(R.id.btnStar_2));
            imageButtonList.add(convertView.findViewById(R.id.btnStar_3));
            imageButtonList.add(convertView.findViewById(R.id.btnStar_4));
            imageButtonList.add(convertView.findViewById(R.id.btnStar_5));
            View.OnClickListener btnStarListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isRating) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sp_suggestion_has_been_rating), Toast.LENGTH_SHORT).show();
                    } else {
                        // Tapping a star fills all stars up to it before asking for confirmation;
                        // tapping the third star fills stars 1 to 3 and resets 4 and 5.
                        int position = (int) v.getTag();
                        for (int i = 0; i < imageButtonList.size(); i++) {
                            if (i < position) {
                                imageButtonList.get(i).setImageResource(R.drawable.sp_reply_star_filled);
                            } else {
                                imageButtonList.get(i).setImageResource(R.drawable.sp_reply_star_btn);
                            }
                        }
                        shownRatingSendDialog(headerServerId, position);
                    }
                }
            };
            // A numeric rating of N shows N filled stars and the rest in the empty image; a
            // non-numeric rating fails before the loop, so no listeners or tags are set and the
            // error is logged.
            if (rating != null && !rating.equals("0") && !rating.equals("")) {
                try {
                    int ratingNum = Integer.parseInt(rating);
                    for (int i = 0; i < imageButtonList.size(); i++) {
                        imageButtonList.get(i).setOnClickListener(btnStarListener);
                        imageButtonList.get(i).setTag(i + 1);
                        if (i < ratingNum) {
                            imageButtonList.get(i).setImageResource(R.drawable.sp_reply_star_filled);
                        } else {
                            imageButtonList.get(i).setImageResource(R.drawable.sp_reply_star_empty);
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "addRatingBar set Button error: " + e);
                }
            } else {
                // Unrated rows show every star in the tappable image with its listener and tag.
                for (int i = 0; i < imageButtonList.size(); i++) {
                    imageButtonList.get(i).setImageResource(R.drawable.sp_reply_star_btn);
                    imageButtonList.get(i).setOnClickListener(btnStarListener);
                    imageButtonList.get(i).setTag(i + 1);
                }
            }
        } catch (Exception e) {
            // A null row view, such as getChildAt with an index no child holds, ends up here and
            // is only logged.
            Log.d(TAG, "updateRatingUI error: " + e);
        }
    }

    /**
     * Confirmation dialog that cannot be dismissed by back or an outside tap; Send starts the
     * rating upload, Cancel redraws the row unrated so the tentative fill disappears.
     */
    private void shownRatingSendDialog(int headerServerId, int star) {
        final Dialog dialog = new Dialog(this, R.style.common_dialog);        //宣告dialog
        dialog.setContentView(R.layout.dialog_ios_style);                      //設定資源檔路徑
        TextView tvDialogTitle = dialog.findViewById(R.id.tvDialogTitle);
        tvDialogTitle.setVisibility(View.GONE);
        TextView tvDialogMessage = dialog.findViewById(R.id.tvDialogMessage);
        tvDialogMessage.setText(R.string.sp_suggestion_send_rating_check);
        TextView tvDialogSend = dialog.findViewById(R.id.tvDialogSend);
        tvDialogSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                startSetStarRankingService(headerServerId, star);
            }
        });
        TextView tvDialogCancel = dialog.findViewById(R.id.tvDialogCancel);
        tvDialogCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                View convertView = linearScroll.getChildAt(linearStarViewPosition);
                updateRatingUI(convertView, "", false);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Staff HTML runs with JavaScript enabled, fitted to a single column, and every link it opens
     * passes through customWebViewClient; a null base URL means no origin is set.
     */
    private void setCommentContent(WebView wvContent, String message) {
        wvContent.getSettings().setJavaScriptEnabled(true);

        wvContent.setWebViewClient(new customWebViewClient());//處理webview網頁中的按鈕連結

        wvContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        wvContent.getSettings().setLoadWithOverviewMode(true);
        wvContent.loadDataWithBaseURL(null, message, "text/html", "UTF-8", null);
    }

    /**
     * The first tap opens the editor; a tap while it is open sends non-blank text as a new
     * question and closes the editor, and blank text just closes it.
     */
    public void onReplyClick(View view) {
        if (editReply.getVisibility() == View.VISIBLE) {
            hideSoftKeyboard();
            if (!editReply.getText().toString().trim().equals("")) {
                SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                // The send time is truncated to seconds by this format and used both as the
                // uploadingList key and as the database creation date.
                String questionDate = sdfSource.format(new Date());
                if (!uploadingList.contains(questionDate)) {
                    uploadingList.add(questionDate);
                }

                addMessageView(linearScroll, false, userinfo.getUserName(), userinfo.getUserDisplayName(),
                    questionDate, editReply.getText().toString(), STATUS_IS_UPLOADING);

                long time = new Date().getTime();
                try {
                    // Reading back the new view's date tag gives the same second-resolution time
                    // the key was built from, so the result broadcast's questionDate matches the
                    // uploadingList entry; the current time is the fallback.
                    TextView tvDate = linearScroll.getChildAt(linearAddViewPosition - 1).findViewById(R.id.tvDate);
                    time = (long) tvDate.getTag();
                } catch (Exception e) {
                    Log.d(TAG, "addMessageView setDate error: " + e);
                }
                startSendQuestionService(linearAddViewPosition - 1, editReply.getText().toString(), time);
            }
            updateReplyUI(false);
        } else {
            updateReplyUI(true);
        }
    }

    /**
     * Switches the reply bar between edit mode, with the editor focused and the keyboard
     * requested, and label mode, which also clears the typed text.
     */
    private void updateReplyUI(boolean isEdit) {
        if (isEdit) {
            editReply.setVisibility(View.VISIBLE);
            editReply.requestFocus();
            showSoftKeyboard(editReply);
            ivMessage.setVisibility(View.GONE);
            tvReply.setVisibility(View.GONE);
            ivReply.setImageResource(R.drawable.sp_reply_send_blue_btn);
        } else {
            editReply.setVisibility(View.GONE);
            editReply.setText("");
            ivMessage.setVisibility(View.VISIBLE);
            tvReply.setVisibility(View.VISIBLE);
            ivReply.setImageResource(R.drawable.sp_reply_send_btn);
        }
    }


    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (imm != null && v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * The keyboard is only requested when some view already has focus, which is why updateReplyUI
     * calls requestFocus first.
     */
    private void showSoftKeyboard(EditText view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (imm != null && v != null) {
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Saves the question as a temporary database row and hands it to SendQuestionService, whose
     * broadcast onSendQuestionService handles; the row's status is "1" when online and "0" when
     * offline.
     */
    private void startSendQuestionService(int uploadPosition, String question, long questionTime) {
        Log.d(TAG, "uploadPosition: " + uploadPosition + ", question: " + question);
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String questionDate = sdfSource.format(new Date(questionTime));
        // Extras carry the child index for the reply broadcast, the creation-date key, the thread
        // header and the last known nurse QA id.
        if (commonfun.haveInternet(this)) {
            dbHelper.addNurseQATemp(questionDate, headerIsWeekComment, headerServerId, question, "1");
            Intent mIntent = new Intent();
            mIntent.setClass(this, SendQuestionService.class);
            mIntent.putExtra("uploadPosition", uploadPosition);
            mIntent.putExtra("questionDate", questionDate);
            mIntent.putExtra("question", question);
            mIntent.putExtra("headerIsWeekComment", headerIsWeekComment);
            mIntent.putExtra("headerServerId", String.valueOf(headerServerId));
            mIntent.putExtra("lastNurseQAId", lastNurseQAId);
            startService(mIntent);
        } else {
            // Offline the message is marked failed right away, both in the database and with the
            // error icon, so a later tap can resend it; its uploadingList entry is left in place.
            try {
                dbHelper.addNurseQATemp(questionDate, headerIsWeekComment, headerServerId, question, "0");
                dbHelper.updateNurseQAStatusByCreateDate(questionDate, "0");

                View convertView = linearScroll.getChildAt(uploadPosition);
                ImageView ivMsgUploadStatus = convertView.findViewById(R.id.ivMsgUploadStatus);
                ivMsgUploadStatus.setImageResource(R.drawable.sp_reply_upload_error);
                ivMsgUploadStatus.setTag("error");
            } catch (Exception e) {
                Log.d(TAG, "startSendQuestionService error: " + e);
            }
            Toast.makeText(this, getResources().getString(R.string.network_not_connect), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts SetStarRankingService for the reminder and rating; offline, the row is redrawn
     * unrated and a toast explains why.
     */
    private void startSetStarRankingService(int serverId, int starRanking) {
        if (commonfun.haveInternet(this)) {
            Intent mIntent = new Intent();
            mIntent.setClass(this, SetStarRankingService.class);
            mIntent.putExtra("serverId", serverId);
            mIntent.putExtra("ranking", starRanking);
            startService(mIntent);
        } else {
            View convertView = null;
            try {
                convertView = linearScroll.getChildAt(linearStarViewPosition);
                updateRatingUI(convertView, "", false);
            } catch (Exception e) {
                Log.d(TAG, "startSetStarRankingService error: " + e);
            }

            Toast.makeText(this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    //建立對話視窗 需等待結果
    private void ShowMsgDialog(String result, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        DialogInterface.OnClickListener
            listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (result.equals("4") || result.equals("2") || linearAddViewPosition == 1) {
                    goToSPMain();
                }
            }
        };
        builder.setNeutralButton(R.string.submit, listener);
        builder.show();
    }

    /**
     * Title-bar back is routed through onBackPressed so both paths leave via goToSPMain.
     */
    protected void onTitleBackClick(View view) {
        super.onTitleBackClick(view);
        onBackPressed();
    }

    /**
     * Shares a picture of the thread without its title: the scroll view is rendered to a bitmap
     * and cut from the title's bottom edge down, so a title at y 20 with height 60 drops the first
     * 80 rows.
     */
    @Override
    protected void goToShare(View view) {
        super.goToShare(view);

        TextView tvSPTitle = findViewById(R.id.tvSPTitle);
        float y = tvSPTitle.getY();
        int top = (int) (y + tvSPTitle.getHeight());
        Bitmap bitmap = CommonFunction.getViewBitmap(this, scrollView);
        Bitmap cropBitmap = Bitmap.createBitmap(bitmap, 0, top, bitmap.getWidth(), bitmap.getHeight() - top);
        File shareFile = CommonFunction.saveBmpToInternal(this, cropBitmap, "SPSuggestion.png");
        if (shareFile != null) {
            Uri contentUri = null;
            // Below API 23 a plain file URI is shared; from API 23 on the file is exposed through
            // the app's file provider authority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                contentUri = Uri.fromFile(shareFile);
            } else {
                contentUri = FileProvider.getUriForFile(this, "tw.com.lanleto.fileprovider", shareFile);
            }
            CommonFunction.shareCheckResult(this, contentUri);
        }
    }


    @Override
    public void onBackPressed() {
        goToSPMain();
    }

    /**
     * A screen opened from the notification service has no earlier screen to return to, so the
     * main page is started before finishing; otherwise it just finishes.
     */
    private void goToSPMain() {
        if (fromActivity != null && fromActivity.equals("WghFirebaseMessagingService")) {
            Intent mIntent = new Intent();
            mIntent.setClass(this, SPNewMainPage.class);
            startActivity(mIntent);
        }
        finish();
    }

    /**
     * Detects the soft keyboard by comparing the window's root height with rootLayout's height; a
     * difference larger than the content view's top offset counts as the keyboard, e.g. root 2000,
     * layout 1200, top 80 gives 720 pixels to scroll once.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener =
        new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootLayout.getRootView().getHeight() - rootLayout.getHeight();
                int contentViewTop =
                    getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

                if (heightDiff <= contentViewTop) {
                    if (isKeyboardShow) {
                        isKeyboardShow = false;
                    }
                } else {
                    int keyboardHeight = heightDiff - contentViewTop;
                    if (!isKeyboardShow) {
                        scrollView.scrollBy(0, keyboardHeight);
                        isKeyboardShow = true;
                    }
                }
                // Newly added views are scrolled into view on every layout pass during the initial
                // load and only once afterwards.
                if (isAddView) {
                    // 初始載入期間持續捲到底，之後只捲一次
                    if (!isInitScroll) {
                        isAddView = false;
                    }
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }
        };

    /**
     * Called on each onResume and paired with the removal in unRegisterReceivers, so the listener
     * is never added twice.
     */
    private void attachKeyboardListeners() {
        rootLayout = findViewById(R.id.rootLayout);

        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    /**
     * First step of the sync chain: fetches the user's profile over SOAP, stores it and the
     * avatar, then always continues with the week-comment sync whatever the fetch returned.
     */
    private void getUserInfoService() {
        if (commonfun.haveInternet(this)) {
            SoapRequestFinish response = new SoapRequestFinish() {
                @Override
                public void onRequestFinish(String result, String errMsg, HashMap<String, Object> backStatus) {
                    //取得成功就同步儲存
                    if (errMsg.equals("0")) {
                        MemberData memberData = (MemberData) backStatus.get("memberData");
                        if (memberData != null) {
                            dbHelper.updateUserInfo(userinfo.getUserId(), memberData);

                            //如果有圖檔網址，就下載圖檔
                            String imgUrl = memberData.getProfileImg();
                            if (imgUrl.contains("http") && imgUrl.contains("/")) {
                                //下載圖片較花時間，開啟執行緒處理
                                new Thread(() -> {
                                    try {
                                        byte[] imgByteArray = commonfun.getImageByteFromURL(imgUrl);
                                        if (imgByteArray != null) {
                                            dbHelper.insertOrUpdatePic(userinfo.getUserName(), imgByteArray);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }).start();
                            } else {
                                byte[] prodImgBase64 = memberData.getProfileImgBase64();
                                if (prodImgBase64 != null) {
                                    dbHelper.insertOrUpdatePic(userinfo.getUserName(), prodImgBase64);
                                }
                            }
                        }
                    }
                    syncWeekCommentsService();
                }
            };
            SoapProvider.getInstance().getMemberRegisterAPI()
                    .getUserInfoEncryptedV2(userinfo.getUserName(), userinfo.getUserPwd(), response);
            Log.d(TAG, "getUserInfoService");
        } else {
            // Offline the chain stops before it starts, marking a sync as owed and telling the
            // user.
            sp.edit().putBoolean(prefNeedSync, true).apply();
            progressBar.setVisibility(View.GONE);
            ShowMsgDialog("", getResources().getString(R.string.network_not_connect));
        }
    }

    /**
     * Second step: requests week comments newer than the locally stored version; ResponseReceiver
     * continues the chain on success.
     */
    private void syncWeekCommentsService() {
        Log.d(TAG, "syncWeekCommentsService");
        if (commonfun.haveInternet(this)) {
            Intent mIntent = new Intent();
            mIntent.setClass(this, SyncWeekCommentsService.class);
            mIntent.putExtra("action", SyncWeekCommentsService);
            mIntent.putExtra("localVersion", dbHelper.getWeekCommentLastServerVersion());
            startService(mIntent);
        } else {
            sp.edit().putBoolean(prefNeedSync, true).apply();
            progressBar.setVisibility(View.GONE);
            ShowMsgDialog("", getResources().getString(R.string.network_not_connect));
        }
    }

    /**
     * Last step: requests nurse QA entries newer than the local version; offline, the list is
     * still rebuilt from whatever is stored locally.
     */
    private void syncNurseQAService() {
        Log.d(TAG, "syncNurseQAService");
        if (commonfun.haveInternet(this)) {
            Intent mIntent = new Intent();
            mIntent.setClass(this, SyncNurseQAService.class);
            mIntent.putExtra("action", SyncNurseQAService);
            mIntent.putExtra("localVersion", dbHelper.getNurseQALastServerVersion());
            startService(mIntent);
        } else {
            sp.edit().putBoolean(prefNeedSync, true).apply();
            initSetCommentList(headerIsWeekComment, headerServerId);
            progressBar.setVisibility(View.GONE);
            ShowMsgDialog("", getResources().getString(R.string.network_not_connect));
        }
    }

    /**
     * Receives both sync results through one instance and advances the chain: a week-comment
     * success stores the new version and moves on to the nurse-QA sync, a nurse-QA success stores
     * its version, rebuilds the list and clears the owed-sync flag.
     */
    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case SyncWeekCommentsService:
                        String result = intent.getStringExtra("result");
                        if (result.equals("0")) {
                            String latestVersion = intent.getStringExtra("latestVersion");
                            dbHelper.addOrUpdateWeekCommentLastServerVersion(latestVersion);
                            sp.edit().putBoolean(prefListNeedRefresh, true).apply();
                            syncNurseQAService();
                        } else {
                            // Any failure marks a sync as owed and stops the chain; "4" and
                            // unknown codes show ShowMsgDialog, "2" logs the user out.
                            sp.edit().putBoolean(prefNeedSync, true).apply();
                            progressBar.setVisibility(View.GONE);
                            String strError;
                            if (result.equals("4")) {
                                strError = getResources().getString(R.string.plan_expired) + "(" + result + ")";
                                ShowMsgDialog(result, strError);
                            } else {
                                if (result.equals("2")) {
                                    userLogoutAndShowDialog();
                                } else {
                                    strError = getResources().getString(R.string.network_not_stable) + "(" + result + ")";
                                    ShowMsgDialog(result, strError);
                                }
                            }
                        }
                        break;

                    case SyncNurseQAService:
                        result = intent.getStringExtra("result");
                        if (result.equals("0")) {
                            String latestVersion = intent.getStringExtra("latestVersion");
                            dbHelper.addOrUpdateNurseQALastServerVersion(latestVersion);
                            initSetCommentList(headerIsWeekComment, headerServerId);
                            sp.edit().putBoolean(prefNeedSync, false).apply();
                        } else {
                            sp.edit().putBoolean(prefNeedSync, true).apply();
                            progressBar.setVisibility(View.GONE);
                            String strError;
                            if (result.equals("4")) {
                                strError = getResources().getString(R.string.plan_expired) + "(" + result + ")";
                                ShowMsgDialog(result, strError);
                            } else {
                                if (result.equals("2")) {
                                    userLogoutAndShowDialog();
                                } else {
                                    strError = getResources().getString(R.string.network_not_stable) + "(" + result + ")";
                                    ShowMsgDialog(result, strError);
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Intercepts every link tapped in a staff reply and returns true, so the WebView itself never
     * navigates.
     */
    private class customWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //攔截回覆中的商城網址
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SPSuggestion.this);
            // Links containing the shop address saved in the default preferences open externally
            // when the stored serial number equals a fixed value, and otherwise in ShopActivity,
            // closing this screen.
            String ShopUrl = prefs.getString("ShopUrl", "");
            if (ShopUrl != null && !ShopUrl.isEmpty() && url.contains(ShopUrl)) {
                if ("1a37cf30".equals(dbHelper.getSerialNo())) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                } else {
                    Intent mIntent = new Intent();
                    mIntent.setClass(SPSuggestion.this, ShopActivity.class);
                    mIntent.putExtra("url", url);
                    startActivity(mIntent);
                    finish();
                }
            } else {
                // 設定WebView要讀入的網址
                Uri browseUri = Uri.parse(url);
                // 設定瀏覽網際網路行動
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, browseUri);
                // Other links go to any app that can view them; when none exists, the exception is
                // only printed.
                try {
                    //將交給Android內建瀏覽器來顯示該網址
                    view.getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    }
}
