package tw.CalneZa.gsh420;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

/**
 * Firmware update of a connected GSH420 band: asks the band for its version, shows it with the
 * newest version offered, and starts the update on request. Progress and results come from
 * CalneZa_GSH420R_DataReceive_Service as WowGoHealth_BLE_GSH420_DATA_RECEIVE broadcasts.
 */
public class FirmwareUpdate_GSH420 extends MainActivity {
    private TextView tvCurrentVersion;
    private TextView tvNewVersion;
    private TextView tvUpdateStatus;
    private Button btnUpdate;

    private final BroadcastReceiver onGSH420DataReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("GetUpdateVersion")) {
                String newVersion = intent.getStringExtra("NewVersion");
                tvCurrentVersion.setText(intent.getStringExtra("CurrentVersion"));
                tvNewVersion.setText(newVersion);
                boolean hasUpdate = newVersion != null && newVersion.length() > 0;
                btnUpdate.setEnabled(hasUpdate);
                if (hasUpdate) {
                    tvUpdateStatus.setText(R.string.common_version_check_new_update);
                }
            } else if (intent.hasExtra("StartUpdate")) {
                btnUpdate.setEnabled(false);
                tvUpdateStatus.setText(R.string.common_update);
            } else if (intent.hasExtra("UpdateProgress")) {
                tvUpdateStatus.setText(intent.getStringExtra("UpdateProgress") + "%");
            } else if (intent.hasExtra("FinishUpdate")) {
                tvUpdateStatus.setText(R.string.update_complete);
            } else if (intent.hasExtra("DownloadFailed")) {
                btnUpdate.setEnabled(true);
                tvUpdateStatus.setText(R.string.update_fail);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update__gsh420);
        initTitleBarWithBackBtn(false, getString(R.string.common_update));

        tvCurrentVersion = findViewById(R.id.tvCurrentVersion);
        tvNewVersion = findViewById(R.id.tvNewVersion);
        tvUpdateStatus = findViewById(R.id.tvUpdateStatus);
        btnUpdate = findViewById(R.id.btnUpdate);
        tvCurrentVersion.setText(GSH420Manager.getInstance(getApplicationContext()).getCurrentVersion());
        btnUpdate.setEnabled(false);
        btnUpdate.setOnClickListener((View v) -> GSH420Manager.getInstance(getApplicationContext()).startToUpdate());

        ContextCompat.registerReceiver(getApplicationContext(), onGSH420DataReceive,
                new IntentFilter("WowGoHealth_BLE_GSH420_DATA_RECEIVE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        GSH420Manager.getInstance(getApplicationContext()).checkUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(onGSH420DataReceive);
    }
}
