/*
 * Drives a chain of background services that download ECG index records, index results and
 * meas-composite index data, each request started with startService and answered by a broadcast to
 * one of the receivers held here. For each data kind a stored version picks the route: an empty
 * version means a 90-day fetch by date, otherwise a sync from that version whose maxVersion is
 * then saved. Records come first, then index results, then meas-composite data, and a result other
 * than "0" stops the chain and goes to onDownloadResult. registerReceivers must run before any
 * request, and unregisterReceivers when the caller is done.
 */
package com.meldarix.ecgbox.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.meldarix.ecgbox.database.DateFormatHelper;
import com.meldarix.ecgbox.database.ECGIndexRecordVersionDataSource;
import com.meldarix.ecgbox.database.ECGIndexResultVersionDataSource;
import com.meldarix.ecgbox.database.ECGMeasCompositeVersionDataSource;
import com.meldarix.ecgbox.service.AddECGIndexRecordService;
import com.meldarix.ecgbox.service.GetECGIndexRecordByDateService;
import com.meldarix.ecgbox.service.GetECGIndexRecordVersionService;
import com.meldarix.ecgbox.service.GetECGIndexResultByDateService;
import com.meldarix.ecgbox.service.GetECGIndexResultVersionService;
import com.meldarix.ecgbox.service.GetECGMeasCompositeIndexByDateService;
import com.meldarix.ecgbox.service.SyncECGIndexRecordService;
import com.meldarix.ecgbox.service.SyncECGIndexResultService;
import com.meldarix.ecgbox.service.SyncECGMeasCompositeIndexService;

import java.util.Calendar;

/**
 * ECG Index Record 下載處理的工具類別
 *
 */
public class ECGIndexAPIHelper {

    /**
     * Used both to start the services and to register and unregister the receivers, so it must
     * stay valid for as long as the receivers are registered.
     */
    private final Context context;
    /**
     * Compared with "HeartRhythmNewActivity" to choose between the FromNew and FromHistory
     * broadcast actions, and sent to every service as the fromActivity extra.
     */
    private final String activityName;

    /**
     * Holds the last known index-record version; an empty string from getLastVersions selects the
     * 90-day download instead of a sync.
     */
    private final ECGIndexRecordVersionDataSource indexRecordVersionDS;
    /**
     * Same role for index results; its version is written either by the index-result sync receiver
     * or, after a full date download, by onGetECGIndexResultVersionService.
     */
    private final ECGIndexResultVersionDataSource indexResultVersionDS;
    /**
     * Same role for meas-composite data; after a full date download it is given the same version
     * string as the index-result store.
     */
    private final ECGMeasCompositeVersionDataSource measCompositeVersionDS;

    /**
     * May stay null; every receiver checks it before calling, so results that arrive without a
     * listener are dropped.
     */
    private OnECGIndexAPIListener listener;

    /**
     * Both callbacks get the raw "result" extra, where "0" marks success in every receiver here
     * and any other value, including null, a failure.
     */
    public interface OnECGIndexAPIListener {
        void onAddResult(String result);

        /**
         * Called when the download chain ends: after its last step, or at the first step whose
         * result is not "0".
         */
        void onDownloadResult(String result);
    }

    /**
     * The receivers read this field when a broadcast arrives, so it can be set before or after
     * registerReceivers and the latest listener is used.
     */
    public void setOnECGIndexAPIListener(OnECGIndexAPIListener listener) {
        this.listener = listener;
    }


    public ECGIndexAPIHelper(Context context, String activityName) {
        this.context = context;
        this.activityName = activityName;

        // Built once here and shared by all receivers for the helper's lifetime.
        indexRecordVersionDS = new ECGIndexRecordVersionDataSource(context);
        indexResultVersionDS = new ECGIndexResultVersionDataSource(context);
        measCompositeVersionDS = new ECGMeasCompositeVersionDataSource(context);
    }


    /**
     * Registers one receiver per reply action; each action name ends in FromNew or FromHistory
     * according to activityName, and RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
     * reaching these receivers.
     */
    public void registerReceivers() {
        // The add-record reply is listened for only from the new-measurement screen, matching the
        // same guard in unregisterReceivers.
        if ("HeartRhythmNewActivity".equals(activityName)) {
            IntentFilter intentFilter = new IntentFilter("WowGoHealth_AddECGIndexRecordServiceFromNew");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ContextCompat.registerReceiver(context, this.onAddECGIndexRecordService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // One variable is reused, but each registration below gets a freshly built IntentFilter.
        IntentFilter intentFilter;
        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexRecordByDateServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexRecordByDateServiceFromHistory");

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onGetECGIndexRecordByDateService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexRecordVersionServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexRecordVersionServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onGetECGIndexRecordVersionService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_SyncECGIndexRecordServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_SyncECGIndexRecordServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onSyncECGIndexRecordService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_GetECGMeasCompositeIndexByDateServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onGetECGMeasCompositeIndexByDateService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexResultVersionServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexResultVersionServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onGetECGIndexResultVersionService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_SyncECGMeasCompositeIndexServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_SyncECGMeasCompositeIndexServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onSyncECGMeasCompositeIndexService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexResultByDateServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_GetECGIndexResultByDateServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onGetECGIndexResultByDateService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        if ("HeartRhythmNewActivity".equals(activityName))
            intentFilter = new IntentFilter("WowGoHealth_SyncECGIndexResultServiceFromNew");
        else
            intentFilter = new IntentFilter("WowGoHealth_SyncECGIndexResultServiceFromHistory");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(context, this.onSyncECGIndexResultService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Each receiver is removed in its own try block, since unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered; one failure is printed and
     * the remaining receivers are still removed.
     */
    public void unregisterReceivers() {
        // The add-record receiver was only registered for the new-measurement screen, so it is
        // only removed for it.
        if ("HeartRhythmNewActivity".equals(activityName)) {
            try {
                context.unregisterReceiver(this.onAddECGIndexRecordService);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            context.unregisterReceiver(this.onGetECGIndexRecordByDateService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onGetECGIndexRecordVersionService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onSyncECGIndexRecordService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onGetECGMeasCompositeIndexByDateService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onGetECGIndexResultVersionService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onSyncECGMeasCompositeIndexService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onGetECGIndexResultByDateService);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(this.onSyncECGIndexResultService);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //region 新增量測結果紀錄

    public void addECGIndexRecord() {
        // The reply comes back through onAddECGIndexRecordService, which is only registered when
        // activityName is "HeartRhythmNewActivity".
        Intent intent = new Intent();
        intent.setClass(context, AddECGIndexRecordService.class);
        intent.putExtra("fromActivity", activityName);
        context.startService(intent);
    }

    private final BroadcastReceiver onAddECGIndexRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passed on as is, whether "0" or not; unlike the download receivers, no further
            // request is started here.
            String result = intent.getStringExtra("result");
            if (listener != null)
                listener.onAddResult(result);
        }
    };

    //endregion

    //region 下載 ECG Index Record 資料

    public void downloadECGIndexData() {
        // Entry point of the download chain; the stored index-record version decides the first
        // step, and both routes continue into getOrSyncIndexResult on success.
        String indexRecordVersion = indexRecordVersionDS.getLastVersions();

        // An empty version means this store has no version yet, so the last 90 days are fetched;
        // otherwise only changes after that version are requested.
        if ("".equals(indexRecordVersion))
            getECGIndexRecordByDate();
        else
            syncECGIndexRecord(indexRecordVersion);
    }

    private void getECGIndexRecordByDate() {
        // Builds the window from today back 90 days; Calendar.add carries across month and year
        // boundaries.
        Calendar currentDate = Calendar.getInstance();
        // The end is today with the time 24:00:00, so the whole current day falls inside the
        // window.
        String endDate = DateFormatHelper.FORMAT_DATE.format(currentDate.getTime()) + " 24:00:00";
        // Moves the same Calendar back after endDate has been formatted, so startDate is the date
        // 90 days earlier at 00:00:00.
        currentDate.add(Calendar.DATE, -90);
        String startDate = DateFormatHelper.FORMAT_DATE.format(currentDate.getTime()) + " 00:00:00";

        Intent intent = new Intent();
        intent.setClass(context, GetECGIndexRecordByDateService.class);
        intent.putExtra("fromActivity", activityName);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        // Sent empty, as in the other by-date requests.
        intent.putExtra("strId", "");
        context.startService(intent);
    }

    private final BroadcastReceiver onGetECGIndexRecordByDateService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            // On success the current record version is fetched next so later runs can sync; this
            // reply carries no version that is read here.
            if ("0".equals(result)) {
                getECGIndexRecordVersion();
            } else {
                if (listener != null)
                    listener.onDownloadResult(result);
            }
        }
    };

    /**
     * Asks for the current index-record version after a full date download; the reply reaches
     * onGetECGIndexRecordVersionService.
     */
    private void getECGIndexRecordVersion() {
        Intent intent = new Intent();
        intent.setClass(context, GetECGIndexRecordVersionService.class);
        intent.putExtra("fromActivity", activityName);
        context.startService(intent);
    }

    private final BroadcastReceiver onGetECGIndexRecordVersionService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                String version = intent.getStringExtra("version");
                // A missing version extra is stored as an empty string rather than null.
                if (version == null) version = "";
                // Insert, not update, because this branch is only reached when
                // downloadECGIndexData found no record version.
                indexRecordVersionDS.insert(version);
                // Moves to index results, which pick their own route from their own stored
                // version, independent of how records were fetched.
                getOrSyncIndexResult();
            } else {
                if (listener != null)
                    listener.onDownloadResult(result);
            }
        }
    };

    /**
     * Requests record changes after the stored version; the reply reaches
     * onSyncECGIndexRecordService.
     */
    private void syncECGIndexRecord(String indexRecordVersion) {
        Intent intent = new Intent();
        intent.setClass(context, SyncECGIndexRecordService.class);
        intent.putExtra("fromActivity", activityName);
        intent.putExtra("version", indexRecordVersion);
        context.startService(intent);
    }

    private final BroadcastReceiver onSyncECGIndexRecordService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                // The newest version in the sync reply; null or empty means nothing is stored, and
                // the chain still goes on.
                String maxVersion = intent.getStringExtra("maxVersion");

                if (maxVersion != null && !"".equals(maxVersion)) {
                    // Read again here, choosing insert while the store is empty and update once it
                    // has a version.
                    String indexRecordVersion = indexRecordVersionDS.getLastVersions();
                    if ("".equals(indexRecordVersion))
                        indexRecordVersionDS.insert(maxVersion);
                    else
                        indexRecordVersionDS.update(maxVersion);
                }
                getOrSyncIndexResult();
            } else {
                if (listener != null)
                    listener.onDownloadResult(result);
            }
        }
    };

    //endregion

    //region 下載 ECG MeasComposite Index 資料

    private void getOrSyncMeasCompositeIndexData() {
        // Third step of the chain, reached after index results succeed; an empty meas-composite
        // version selects the 90-day fetch, otherwise a sync from that version.
        String measCompositeIndexVersion = measCompositeVersionDS.getLastVersions();

        if ("".equals(measCompositeIndexVersion))
            getECGMeasCompositeIndexByDate();
        else
            syncECGMeasCompositeIndex(measCompositeIndexVersion);
    }

    /**
     * Same 90-day window and extras as getECGIndexRecordByDate, sent to the meas-composite
     * service.
     */
    private void getECGMeasCompositeIndexByDate() {
        Calendar currentDate = Calendar.getInstance();
        String endDate = DateFormatHelper.FORMAT_DATE.format(currentDate.getTime()) + " 24:00:00";
        currentDate.add(Calendar.DATE, -90);
        String startDate = DateFormatHelper.FORMAT_DATE.format(currentDate.getTime()) + " 00:00:00";

        Intent intent = new Intent();
        intent.setClass(context, GetECGMeasCompositeIndexByDateService.class);
        intent.putExtra("fromActivity", activityName);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("strId", "");
        context.startService(intent);
    }

    private final BroadcastReceiver onGetECGMeasCompositeIndexByDateService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            // On success the index-result version is requested, and its receiver stores that one
            // value for both index results and meas-composite data.
            if ("0".equals(result)) {
                getECGIndexResultVersion();
            } else {
                if (listener != null)
                    listener.onDownloadResult(result);
            }
        }
    };

    /**
     * Requests meas-composite changes after the stored version; the reply reaches
     * onSyncECGMeasCompositeIndexService.
     */
    private void syncECGMeasCompositeIndex(String measCompositeIndexVersion) {
        Intent intent = new Intent();
        intent.setClass(context, SyncECGMeasCompositeIndexService.class);
        intent.putExtra("fromActivity", activityName);
        intent.putExtra("version", measCompositeIndexVersion);
        context.startService(intent);
    }

    private final BroadcastReceiver onSyncECGMeasCompositeIndexService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            // Only a successful reply with a non-empty maxVersion is stored, by insert into an
            // empty store and update otherwise.
            if ("0".equals(result)) {
                String maxVersion = intent.getStringExtra("maxVersion");
                if (maxVersion != null && !"".equals(maxVersion)) {
                    String measCompositeIndexVersion = measCompositeVersionDS.getLastVersions();
                    if ("".equals(measCompositeIndexVersion))
                        measCompositeVersionDS.insert(maxVersion);
                    else
                        measCompositeVersionDS.update(maxVersion);
                }
            }
            // Last step of the sync route, so the listener gets the result whether it is "0" or
            // not.
            if (listener != null)
                listener.onDownloadResult(result);
        }
    };

    //endregion

    //region 下載 ECG IndexResult 資料

    private void getECGIndexResultVersion() {
        // Reached only from the meas-composite by-date branch, so it runs only when no
        // meas-composite version was stored.
        Intent intent = new Intent();
        intent.setClass(context, GetECGIndexResultVersionService.class);
        intent.putExtra("fromActivity", activityName);
        context.startService(intent);
    }

    /**
     * Ends the first-time download chain. The one version received here is stored as both the
     * index-result version and the meas-composite version. The listener is told the raw result
     * in both cases, after the version has been stored on success.
     */
    private final BroadcastReceiver onGetECGIndexResultVersionService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");

            // A failure skips both inserts but still reaches the listener below.
            if ("0".equals(result)) {
                String version = intent.getStringExtra("version");
                if (version == null) version = "";
                indexResultVersionDS.insert(version);
                measCompositeVersionDS.insert(version);
            }
            if (listener != null)
                listener.onDownloadResult(result);
        }
    };

    /**
     * Second step of the chain; on success both routes continue into
     * getOrSyncMeasCompositeIndexData. For example, with a record version stored but no
     * index-result or meas-composite version, the calls run: record sync, index-result by date,
     * meas-composite by date, index-result version, then onDownloadResult.
     */
    private void getOrSyncIndexResult() {
        String indexResultVersion = indexResultVersionDS.getLastVersions();
        if ("".equals(indexResultVersion))
            getECGIndexResultByDate();
        else
            syncECGIndexResult(indexResultVersion);
    }

    /**
     * Same 90-day window and extras as the other by-date requests; no version is fetched right
     * after it, as the index-result version is stored later by onGetECGIndexResultVersionService.
     */
    private void getECGIndexResultByDate() {
        Calendar currentDate = Calendar.getInstance();
        String endDate = DateFormatHelper.FORMAT_DATE.format(currentDate.getTime()) + " 24:00:00";
        currentDate.add(Calendar.DATE, -90);
        String startDate = DateFormatHelper.FORMAT_DATE.format(currentDate.getTime()) + " 00:00:00";

        Intent intent = new Intent();
        intent.setClass(context, GetECGIndexResultByDateService.class);
        intent.putExtra("fromActivity", activityName);
        intent.putExtra("startDate", startDate);
        intent.putExtra("endDate", endDate);
        intent.putExtra("strId", "");
        context.startService(intent);
    }

    private final BroadcastReceiver onGetECGIndexResultByDateService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            // Success goes straight on to meas-composite data.
            if ("0".equals(result)) {
                getOrSyncMeasCompositeIndexData();
            } else {
                if (listener != null)
                    listener.onDownloadResult(result);
            }
        }
    };

    /**
     * Requests index-result changes after the stored version; the reply reaches
     * onSyncECGIndexResultService.
     */
    private void syncECGIndexResult(String indexResultVersion) {
        Intent intent = new Intent();
        intent.setClass(context, SyncECGIndexResultService.class);
        intent.putExtra("fromActivity", activityName);
        intent.putExtra("version", indexResultVersion);
        context.startService(intent);
    }

    private final BroadcastReceiver onSyncECGIndexResultService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");
            if ("0".equals(result)) {
                String maxVersion = intent.getStringExtra("maxVersion");
                // Same storing rule as the record sync: skip on a null or empty maxVersion, insert
                // into an empty store, otherwise update.
                if (maxVersion != null && !"".equals(maxVersion)) {
                    String indexResultVersion = indexResultVersionDS.getLastVersions();

                    if ("".equals(indexResultVersion))
                        indexResultVersionDS.insert(maxVersion);
                    else
                        indexResultVersionDS.update(maxVersion);
                }
                // Continues to meas-composite data even when no new version was stored.
                getOrSyncMeasCompositeIndexData();
            } else {
                if (listener != null)
                    listener.onDownloadResult(result);
            }
        }
    };


    //endregion


}
