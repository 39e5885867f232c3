/*
 * Declares the callbacks that return results of URL requests for sport config, user keys,
 * wristband info, sleep logs and record uploads. Most pass back the request URL; the sleep and
 * upload callbacks carry only a JSON string.
 */
package tw.CalneZa;

import tw.com.meldarix.wghserieslibrary.entity.DeviceInfo;
import tw.com.meldarix.wghserieslibrary.entity.SportConfig;

public interface CalneZaAPIResultCallback {
    void onDownloadSportConfig(String requestURL, SportConfig sportConfig);
    void onAddUserKeyByUser(String requestURL, DeviceInfo deviceInfo);
    void onAddUserKeyByUserA2(String requestURL, DeviceInfo deviceInfo);
    void onDeleteUserKeyByUserA2(String requestURL);
    void onGetNewUserKeyByUser(String requestURL, DeviceInfo deviceInfo);
    void onAddWristbandInfo(String requestURL, String serialNumber, DeviceInfo deviceInfo);
    /**
     * Unlike the other wristband callbacks, this one also carries the raw JSON and the response
     * code.
     */
    void onUpdateWristbandInfo(String requestURL, String json, String responseCode, DeviceInfo deviceInfo);
    void onDeleteWristbandInfo(String requestURL);
    void onAddSleepLog(String json);
    void onGetOriginalSleepRecords(String json);
    void onAddOriginalSleepRecords(String json);
    void onUploadHeartRateRecord(String json);
    void onUploadAnalyzeSleepRecord(String json);
    void onUploadSportRecord(String json);
}
