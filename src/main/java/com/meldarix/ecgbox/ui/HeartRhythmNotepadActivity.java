/*
 * Lets the user edit the memo of one heart-rhythm record that was passed in the intent under
 * "data". When the memo has changed, either the title-bar confirm or back writes it to the local
 * database marked as not uploaded. When online and unuploaded memos exist, it starts
 * AddECGHRRecordService and waits for that service's broadcast before showing a result toast and
 * going to the history screen. All other paths go straight to HeartRhythmHistoryActivity and
 * finish this activity.
 */
package com.meldarix.ecgbox.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.meldarix.ecgbox.database.ECGHRRecordDataEntity;
import com.meldarix.ecgbox.database.ECGHRRecordDataSource;
import com.meldarix.ecgbox.service.AddECGHRRecordService;
import com.meldarix.ecgbox.utility.BaseActivity;

import java.util.ArrayList;

import tw.com.lanleto.R;

/**
 * 投筆方式調用心跳足記錄 : 修改日誌流程Activtiy.
 */

public class HeartRhythmNotepadActivity extends BaseActivity {
    private static final String TAG = "HR_NP_Activity";
    /**
     * The record being edited; findView and the save paths all read it, so it must be set before
     * findView runs.
     */
    private ECGHRRecordDataEntity data = null;
    private EditText et_memo = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result of requesting the custom title feature is passed on as the title bar's
        // visibility flag.
        boolean isShow_iv_unsync = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_heart_rhythm_notepad);
        // The title bar's right button is labelled confirm, and its click goes to
        // onClickTitleBarButton, which saves.
        initTitleBarWithRightBtn(isShow_iv_unsync, false, getString(R.string.strHint), getString(R.string.strConfirm));
        // The record comes from the intent's parcelable extra "data"; without it findView fails
        // inside its catch and the save paths fall back to navigation.
        data = getIntent().getParcelableExtra("data");
        findView();
        initProgressDialog();
        // 註冊廣播，監聽方式 : 投筆方式 / 行為 : 新增心跳足紀錄 / 啟動AddECGHRRecordService_FromMemo Service
        IntentFilter filter = new IntentFilter("WowGoHealth_ADD_ECG_HR_RECORD_SERVICE_FROM_MEMO");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered on the application context and not exported, so only
        // broadcasts from inside this app with this action reach it.
        ContextCompat.registerReceiver(getApplicationContext(), onAddECGHRRecordServiceFromMemo, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // 解除註冊廣播
        getApplicationContext().unregisterReceiver(onAddECGHRRecordServiceFromMemo);
        // Unregistering goes through the same application context used to register the receiver,
        // which the framework requires.
        super.onDestroy();
    }

    /**
     * 繼承接收廣播.
     */
    private final BroadcastReceiver onAddECGHRRecordServiceFromMemo = new BroadcastReceiver()
    {
        // Called when the upload service reports back. Any waiting dialog is dismissed first, then
        // the result toast is shown, and the user always ends on the history screen.
        @Override
        public void onReceive(Context context, final Intent data)
        {
            // 關閉等待中的對話框
            dismissProgressDialog();
            // 讀取回傳參數中的狀態("0"為成功)
            String result = data.getExtras().getString("result");
            // Only the exact string "0" counts as success; any other value shows the failure
            // toast.
            if (result.equals("0"))
            {
                Toast.makeText(HeartRhythmNotepadActivity.this, getString(R.string.ecg_record_upload_success), Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(HeartRhythmNotepadActivity.this, getString(R.string.ecg_record_upload_fail), Toast.LENGTH_SHORT).show();
            }
            gotoHistoryActivity();
        }
    };

    /**
     * 將資料顯示到 UI 上.
     */

    private void findView() {
        // Fills the time label and loads the memo into the editor only when the memo has non-blank
        // text; a blank memo leaves the editor empty.
        try {
            TextView tv_record_time = findViewById(R.id.tv_record_time);
            if (tv_record_time != null) tv_record_time.setText(data.getRecordTimeHistory());
            et_memo = findViewById(R.id.et_memo);
            if (data.getMemo() != null && !data.getMemo().trim().equals(""))
                et_memo.setText(data.getMemo());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        saveActivity();
    }

    /**
     * 判斷 memo 有改變後呼叫 updateECGHRRecordMemo() 直接更新資料後，有網路且有未上傳資料時呼叫 CallService_AddECGHRRecord()上傳.
     * memo 無改變則直接跳到 gotoHistoryActivity()
     */

    private void saveActivity() {
        try {
            // Changed means the editor text differs from the stored memo by exact string
            // comparison, so even a whitespace edit counts as a change.
            if (!et_memo.getText().toString().equals(data.getMemo())) {
                Log.d(TAG, "memo change");
                ECGHRRecordDataSource ds = new ECGHRRecordDataSource(getApplicationContext());
                // The flag value 1 marks the record as not yet uploaded, which makes it a
                // candidate for getNotUploadECGHRRecordMemo below.
                ds.updateECGHRRecordMemo(data.getId(), et_memo.getText().toString(), 1);// 1:未上傳
                // When online, this path does not navigate itself; leaving the screen waits for
                // the service's broadcast.
                if (commonfun.haveInternet(this)) {
                    ArrayList<ECGHRRecordDataEntity> _list = new ECGHRRecordDataSource(getApplicationContext()).getNotUploadECGHRRecordMemo();
                    if (_list != null && _list.size() > 0) CallService_AddECGHRRecord();
                } else {
                    // When offline, the edit stays saved locally with its not-uploaded flag, and
                    // the user returns to history at once.
                    gotoHistoryActivity();
                }
            } else {
                Log.d(TAG, "memo no change");
                gotoHistoryActivity();
            }
        } catch (Exception e) {
            // Any exception, including a missing record or editor, still returns the user to
            // history.
            gotoHistoryActivity();
        }
    }

    /**
     * override backActivity() 內容 : memo 有改變時詢問是否儲存，確認後呼叫 updateECGHRRecordMemo() 直接更新資料，有網路且有未上傳資料時呼叫 CallService_AddECGHRRecord()上傳，取消則跳到 gotoHistoryActivity(); memo 無改變則直接跳到 gotoHistoryActivity().
     */
    @Override
    protected final void backActivity() {
        try {
            // Uses the same change test as saveActivity; only a changed memo triggers the confirm
            // dialog.
            if (!et_memo.getText().toString().equals(data.getMemo())) {
                Log.d(TAG, "memo change");
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogview = inflater.inflate(R.layout.center_text_dialog, null);
                ((TextView) dialogview.findViewById(R.id.tvMessage)).setText(getString(R.string.ecg_memo_change_confirm));
                new AlertDialog.Builder(this, R.style.common_dialog)
                        .setView(dialogview)
                        .setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ECGHRRecordDataSource ds = new ECGHRRecordDataSource(getApplicationContext());
                                // The confirm button repeats the save-and-upload steps of
                                // saveActivity, using this activity as the context for the network
                                // check.
                                ds.updateECGHRRecordMemo(data.getId(), et_memo.getText().toString(), 1);// 1:未上傳
                                if (commonfun.haveInternet(HeartRhythmNotepadActivity.this)) {
                                    ArrayList<ECGHRRecordDataEntity> _list = new ECGHRRecordDataSource(getApplicationContext()).getNotUploadECGHRRecordMemo();
                                    if (_list != null && _list.size() > 0) CallService_AddECGHRRecord();
                                } else {
                                    gotoHistoryActivity();
                                }
                            }
                        })
                        .setNegativeButton(R.string.strCancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel drops the edit; nothing is written to the database.
                                gotoHistoryActivity();
                            }
                        }).create().show();
            } else {
                gotoHistoryActivity();
            }
        } catch (Exception e) {
            gotoHistoryActivity();
        }
    }

    /**
     * 呼叫上傳所有未上傳的投筆修改資料(或是只上傳特定資料).
     */

    private void CallService_AddECGHRRecord() {
        // The dialog opened here is closed by the broadcast receiver when the service replies.
        showProgressDialog();  // 打開顯示等待中的對話框
        Intent intent = new Intent();
        intent.setClass(this, AddECGHRRecordService.class);
        // The service is told which screen started it, so it can send the matching memo broadcast.
        intent.putExtra("fromActivity", "HeartRhythmNotepadActivity");
        startService(intent);
    }

    private void gotoHistoryActivity() {
        Intent intent = new Intent();
        intent.setClass(this, HeartRhythmHistoryActivity.class);
        HeartRhythmNotepadActivity.this.startActivity(intent);
        // Finishing this activity means going back from history does not reopen the editor.
        HeartRhythmNotepadActivity.this.finish();
    }
}
