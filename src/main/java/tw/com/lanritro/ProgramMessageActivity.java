/*
 * Lists stored messages from the local database and keeps them in step with the server through a
 * chain of three started services: mark-read, then delete, then sync by user. Each service answers
 * with a broadcast whose "result" extra drives the next step: "0" moves on, "2" logs the user out,
 * and any other value stops the chain with a network toast. The reply receivers are registered
 * only between onResume and onPause. startToSync and isThroughPause therefore record a chain that
 * a pause cut off, and onResume either reloads the list or restarts the chain. Every reload
 * rebuilds msgDataArray from the database and refills the adapter from it.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendarel.service.SetMessageDeletedService;
import com.zendarel.service.SetMessageIsReadService;
import com.zendarel.service.SyncMessageByUserService;
import com.zendarel.utility.MainActivity;
import com.zendarel.utility.MessageAdapter;

import java.util.ArrayList;

import tw.com.meldarix.wghserieslibrary.entity.MessageInfo;
import tw.com.lanleto.R;

public class ProgramMessageActivity extends MainActivity {

    private static final String TAG = "ProgramMessageActivity";
    /**
     * Action of the local broadcast that starts a fresh sync while this screen is in front.
     */
    public final static String receiveNotificationMsgService = "WowGoHealth_RECEIVE_NOTIFICATION_MSG_SERVICE";
    /**
     * Reply actions of the three services; setFilters gives each one its own receiver.
     */
    public final static String setMessageDeletedService = "WowGoHealth_SET_MESSAGE_DELETED_SERVICE";
    public final static String syncMessageByUserService = "WowGoHealth_SYNC_MESSAGE_BY_USER_SERVICE";
    public final static String setMessageReadService = "WowGoHealth_SET_MESSAGE_READ_SERVICE";
    private ArrayList<MessageInfo> msgDataArray = new ArrayList<>();
    private MessageAdapter msgAdapter;
    private BroadcastReceiver mMyBroadcastReceiver;
    /**
     * Preference file and its two boolean keys. onCreate clears the has-news key each time the
     * screen is created, and onResume reads and clears the need-refresh key after an interrupted
     * sync.
     */
    public static String prefProgramMsgFileName = "prefProgramMsg";
    public static String prefProgramMsgHasNews = "prefProgramMsgHasNews";
    public static String prefProgramMsgNeedRefresh = "prefProgramMsgNeedRefresh";
    private SharedPreferences sharedPreferences;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True from the moment a service chain is started until a reply ends it, or until onResume
     * handles it after a pause.
     */
    private boolean startToSync = false;
    /**
     * Set in onPause and cleared at the end of onResume, so onResume can tell a return from the
     * background from the first resume after onCreate.
     */
    private boolean isThroughPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView; its result says whether the
        // custom title was granted and is passed to the title-bar setup.
        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_program_message);
        // Any exception during setup is only printed, so the activity stays open even if part of
        // this block did not run.
        try {

            sharedPreferences = getSharedPreferences(prefProgramMsgFileName /*檔案名稱*/, 0 /*讀取模式*/);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(prefProgramMsgHasNews, false).apply();

            initTitleBarWithBackBtn(customTitle, getString(R.string.program_message_list));
            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            // Pull-to-refresh starts the full chain; with no connection, startToSyncWithService
            // turns the spinner off again.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    startToSyncWithService();
                }
            });

            ListView msgList = (ListView)findViewById(R.id.msgList);
            /*依照資料庫內的資料數量動態產生訊息列*/
            msgDataArray = dbHelper.getMessage();

            // The first list comes straight from the database, before any server reply, so stored
            // messages show at once, even offline.
            msgAdapter = new MessageAdapter(this, msgDataArray);
            msgList.setOnItemClickListener(onMsgItemClickListener);
            msgList.setAdapter(msgAdapter);

            // 取得照護方案訊息同步
            startToSyncWithService();

            // 消息接收
            mMyBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A notification broadcast restarts the full chain. This receiver is
                    // registered with LocalBroadcastManager only in setFilters, so it fires only
                    // while the screen is resumed.
                    startToSyncWithService();
                }
            };

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * List positions index msgDataArray, which is why every reload reassigns it while refilling
     * the adapter. The detail screen is given the message's server id, not its position.
     */
    private final AdapterView.OnItemClickListener onMsgItemClickListener = (parent, view, position, id) -> {
        int msgId = msgDataArray.get(position).getServerId();
        goToMsgDetail(msgId);
    };

    /**
     * [刪除單篇訊息 & 已讀單篇訊息]結束訊息
     */
    private final BroadcastReceiver onSetMessageDeletedService = new BroadcastReceiver() {
        // Reply of the delete step. It is the second link of the chain, or the first when
        // onMsgDelClick starts it. "0" goes on to the sync step; any other result ends the chain
        // and stops the spinner.
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Log.d(TAG, "onSetMessageDeletedService result: " + result);
            if (result.equals("0")) {
                startSyncMessageByUserService();
            }
            else {
                swipeRefreshLayout.setRefreshing(false);
                // Clearing the flag here keeps onResume from restarting a chain that has already
                // ended.
                startToSync = false;
                if (result.equals("2")) {
                    // Result "2" is handled as a lost login rather than a network error.
                    userLogoutAndShowDialog();
                }
                else {
                    Toast.makeText(ProgramMessageActivity.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * 已讀所有訊息結束訊息
     * */
    private final BroadcastReceiver onSetMessageReadService = new BroadcastReceiver() {
        // Reply of the mark-read step, the first link started by startToSyncWithService; "0" goes
        // on to the delete step.
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            Log.d(TAG, "onSetMessageReadService result: " + result);
            if (result.equals("0")) {
                startMessageDeletedService();
            }
            else {
                swipeRefreshLayout.setRefreshing(false);
                startToSync = false;
                if (result.equals("2")) {
                    userLogoutAndShowDialog();
                }
                else {
                    Toast.makeText(ProgramMessageActivity.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * 更新訊息結束訊息
     * */
    private final BroadcastReceiver onSyncMessageByUserService = new BroadcastReceiver() {
        // Reply of the last step, so the spinner and startToSync are reset before the result is
        // read. On "0" the list is rebuilt from the database.
        @Override
        public void onReceive(Context context, Intent intent) {
            swipeRefreshLayout.setRefreshing(false);
            startToSync = false;
            String result = intent.getStringExtra("result");
            Log.d(TAG, "onSyncMessageByUserService result: " + result);
            if (result.equals("0")) {
                // The same adapter object is emptied, refilled and then notified; it is never
                // replaced.
                msgAdapter.clear();
                msgDataArray = dbHelper.getMessage();
                msgAdapter.add(msgDataArray); // 將目前資料加到list
                msgAdapter.notifyDataSetChanged();
            }
            else {
                if (result.equals("2")) {
                    userLogoutAndShowDialog();
                }
                else {
                    Toast.makeText(ProgramMessageActivity.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                }

            }
        }
    };



    @Override
    protected void onResume() {
        super.onResume();
        // Both flags being true means a chain was running when the screen paused. Its replies were
        // dropped because onPause had unregistered the receivers.
        if ( startToSync && isThroughPause ) {
            startToSync = false;
            swipeRefreshLayout.setRefreshing(false);
            // If the need-refresh flag is set, the list is only reloaded and the flag is cleared
            // so it counts once. Otherwise the chain starts again from the mark-read step.
            boolean isNeedSync = sharedPreferences.getBoolean(prefProgramMsgNeedRefresh, false);
            if (isNeedSync) {
                sharedPreferences.edit().putBoolean(prefProgramMsgNeedRefresh, false).apply();
                msgAdapter.clear();
                msgDataArray = dbHelper.getMessage();
                msgAdapter.add(msgDataArray); // 將目前資料加到list
                msgAdapter.notifyDataSetChanged();
            }
            else {
                startToSyncWithService();
            }
        }
        isThroughPause = false;
        // Receivers are registered on every resume, to pair with removeFilters in onPause.
        // Receivers registered without a handler run on the main thread, so a chain restarted
        // above cannot have its reply handled before onResume returns.
        setFilters();
        // The list is reloaded on every resume, which picks up the read and delete changes the
        // detail screen writes to the database.
        msgAdapter.clear();
        msgDataArray = dbHelper.getMessage();
        msgAdapter.add(msgDataArray); // 將目前資料加到list
        msgAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isThroughPause = true;
        // While paused, service replies reach no receiver; onResume makes up for this using
        // startToSync and isThroughPause.
        removeFilters();

    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * Each call is therefore wrapped on its own, so one failure does not skip the others.
     */
    private void removeFilters() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMyBroadcastReceiver);
        // the receivers are registered on the application context, so they are removed from it as well
        try {
            getApplicationContext().unregisterReceiver(onSetMessageDeletedService);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "unregisterReceiver onSetMessageDeletedService error: " + e);
        }
        try {
            getApplicationContext().unregisterReceiver(onSetMessageReadService);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "unregisterReceiver onSetMessageReadService error: " + e);
        }

        try {
            getApplicationContext().unregisterReceiver(onSyncMessageByUserService);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "unregisterReceiver onSyncMessageByUserService error: " + e);
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setFilters() {

        // Each reply action gets its own filter with CATEGORY_DEFAULT. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from these receivers.
        IntentFilter filter = new IntentFilter();
        filter.addAction(setMessageDeletedService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onSetMessageDeletedService,filter,ContextCompat.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter();
        filter.addAction(setMessageReadService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onSetMessageReadService,filter,ContextCompat.RECEIVER_NOT_EXPORTED);

        filter = new IntentFilter();
        filter.addAction(syncMessageByUserService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(getApplicationContext(), onSyncMessageByUserService,filter,ContextCompat.RECEIVER_NOT_EXPORTED);

        try {
            // The notification receiver is registered through LocalBroadcastManager, so only
            // broadcasts sent in this process through that manager start a sync.
            LocalBroadcastManager.getInstance(this).registerReceiver(mMyBroadcastReceiver,
                    new IntentFilter(receiveNotificationMsgService));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The detail screen reads the "serverId" extra and falls back to -1 if it is missing.
     */
    private void goToMsgDetail(int msgId) {
        Intent it = new Intent();
        it.setClass(ProgramMessageActivity.this, ProgramMessageDetailActivity.class);
        it.putExtra("serverId", msgId);
        startActivity(it);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        goToMain();
    }

    @Override
    public void onBackPressed() {
        goToMain();
    }

    /**
     * The title back button and the system back key both come here. Either one opens the main page
     * and finishes this screen instead of popping the back stack.
     */
    private void goToMain() {
        Intent it = new Intent();
        it.setClass(ProgramMessageActivity.this, MyMainPage.class);
        startActivity(it);
        finish();
    }

    /**
     * The local database changes first, so the list updates even when offline. With internet, the
     * chain starts at the delete step and skips mark-read, and the delete reply goes on to sync.
     * startToSync is set on this path as well.
     */
    public void onMsgDelClick(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.program_message_delete_all_read_confirm);
        builder.setNegativeButton(R.string.strCancel, null);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dbHelper.updateMsgAllStatus();
                msgAdapter.clear();
                msgDataArray = dbHelper.getMessage();
                msgAdapter.add(msgDataArray); // 將目前資料加到list
                msgAdapter.notifyDataSetChanged();
                // Without a connection nothing more happens here, and unlike
                // startToSyncWithService no toast is shown.
                if (commonfun.haveInternet(ProgramMessageActivity.this)) {
                    swipeRefreshLayout.setRefreshing(true);
                    startMessageDeletedService();
                    startToSync = true;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Entry point of the full chain. With no connection it shows a toast and stops any spinner
     * that a pull gesture started.
     */
    private void startToSyncWithService() {
        if ( commonfun.haveInternet(ProgramMessageActivity.this)) {
            swipeRefreshLayout.setRefreshing(true);
            startMessageIsReadService();
            startToSync = true;
        }
        else {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(ProgramMessageActivity.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The three start helpers send explicit intents with no extras.
     */
    private void startMessageDeletedService() {
        Intent i = new Intent();
        i.setClass(ProgramMessageActivity.this, SetMessageDeletedService.class);
        startService(i);
    }

    private void startMessageIsReadService() {
        Intent i = new Intent();
        i.setClass(ProgramMessageActivity.this, SetMessageIsReadService.class);
        startService(i);
    }

    private void startSyncMessageByUserService() {
        Intent i = new Intent();
        i.setClass(ProgramMessageActivity.this, SyncMessageByUserService.class);
        startService(i);
    }

}
