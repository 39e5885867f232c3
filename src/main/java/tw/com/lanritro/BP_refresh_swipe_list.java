/*
 * Extends the blood pressure list with pull-to-refresh and a swipe-to-delete menu on each row.
 * Each time the parent redraws the list, setListView here reattaches the refresh listener and,
 * when there is data, the delete menu. It also keeps the shown array in bps so a swipe position
 * maps to its record. A refresh runs the parent's download or sync, and onDownloadComplete ends
 * the header animation. Deleting asks for confirmation, then either marks a never-uploaded record
 * deleted locally or removes it on the server first.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.RefreshSwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;

import java.util.HashMap;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodPressureAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.BloodPressureData;
import tw.com.lanleto.R;

public class BP_refresh_swipe_list extends BP_list {

    private RefreshSwipeMenuListView listView;//上下刷新與滑動選單選單的List
    /**
     * Must be the same array given to the adapter, since menu positions index straight into it.
     */
    private BloodPressureData[] bps = null;//此陣列是Con to 每一行的 Position用，不可以隨意修改內容

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setListView(BloodPressureData[] list) {

        // The parent sets the adapter first, then the same view is used as the refresh list, so
        // the layout's view must be a RefreshSwipeMenuListView.
        super.setListView(list);//先代入data的激活

        this.listView = findViewById(R.id.llallGroupItems);
        //滑動刷新感應器
        this.listView.setOnHeaderRefreshListener(this.onHeaderRefreshListener);

        //再改變APP特有的部份
        this.bps = list;

        // The blank placeholder row shown for a null array gets no delete menu.
        if (this.bps != null) {

            this.listView.setMenuCreator(this.list_swipeMenu_Creator);
            // 這邊是建立 swipe Item方法
            // step 2. listener item click event
            this.listView.setOnMenuItemClickListener(this.onMenuItemClickListener);

        } else {

            this.listView.setMenuCreator(null);
            this.listView.setOnMenuItemClickListener(null);
        }
    }

    @Override
    protected void onDownloadComplete(String statusCode) {

        // Only a successful sync ends the header with the last-update variant and reloads the
        // records; other statuses end it plainly before the logout or toast.
        if ("0".equals(statusCode)) {
            this.listView.onHeaderRefreshCompleteOnLastUpdate();
            this.setListView(this.getDataList());

        } else {
            this.listView.onHeaderRefreshComplete();

            if ("2".equals(statusCode)) {
                userLogoutAndShowDialog();

            } else {
                Toast.makeText(BP_refresh_swipe_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Builds but does not show the confirmation dialog for one record; the caller shows it, and
     * Cancel just closes it.
     */
    private AlertDialog getDelAlertDialog(String msg, final BloodPressureData bpData) {

        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        adb.setView(view);

        TextView textView = view.findViewById(R.id.tvMessage);
        textView.setText(msg);

        adb.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Offline, nothing is changed and only a toast is shown, even for records that
                // exist only locally.
                if (commonfun.haveInternet(BP_refresh_swipe_list.this)) {

                    // A record that was never uploaded is only marked "D" locally, and leaves the
                    // pending uploads. Otherwise it is marked only after the server confirms the delete.
                    if (bpData.getServerId() == 0) {
                        bpData.setStatus("D");
                        bpData.setUpdateFlag(0);
                        recordDao.updateBloodPressureRecordByRecordId(bpData);
                        setListView(getDataList());

                    } else {
                        deleteBPRecordService(bpData);
                    }

                } else {

                    Toast.makeText(BP_refresh_swipe_list.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
                }
            }
        });
        adb.setNegativeButton(R.string.strCancel, null);
        return adb.create();
    }

    /**
     * step 1. create a MenuCreator
     */
    private final SwipeMenuCreator list_swipeMenu_Creator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {

            // This is the only item added, so it arrives as index 0 in the menu click listener.
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());

            // set item background
            deleteItem.setBackground(new ColorDrawable(Color.RED));

            // set item width
            deleteItem.setWidth(commonfun.dp2px(getResources(), 75));

            // set item title
            deleteItem.setTitle(R.string.delete);

            // set item title fontsize
            deleteItem.setTitleSize(20);

            // set item title font color
            deleteItem.setTitleColor(Color.WHITE);

            // add to menu
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * Every path must end with onHeaderRefreshComplete. The sync path leaves it to
     * onDownloadComplete, and the download path ends it at once because downloadBPRecordService's
     * callback shows its own progress dialog and never calls onDownloadComplete.
     */
    private final RefreshSwipeMenuListView.OnHeaderRefreshListener onHeaderRefreshListener = new RefreshSwipeMenuListView.OnHeaderRefreshListener() {

        @Override
        public void onReFresh() {

            if (commonfun.haveInternet(BP_refresh_swipe_list.this)) {

                //若是未在上傳中，就做
                if (!BloodPressureAPI.isRecordUploading) {

                    if (dbHelper.getBPLastServerVersion().equals("")) {
                        downloadBPRecordService();
                        listView.onHeaderRefreshComplete();
                    } else {
                        syncBPRecordService();
                    }

                } else {
                    Toast.makeText(BP_refresh_swipe_list.this, R.string.processing, Toast.LENGTH_SHORT).show();
                    listView.onHeaderRefreshComplete();
                }

            } else {
                Toast.makeText(BP_refresh_swipe_list.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
                listView.onHeaderRefreshComplete();
            }
        }
    };

    private final RefreshSwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new RefreshSwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {

            switch (index) {

                case 0:

                    final String message = getResources().getString(R.string.delete_confirm);
                    // position indexes bps, which matches the adapter because both were set in the
                    // same setListView call.
                    getDelAlertDialog(message, bps[position]).show();

                    break;
            }
        }
    };

    //--------------------------- Record upload and download [Start] ---------------------------

    private void deleteBPRecordService(final BloodPressureData bpData) {

        if (progressDialog != null) {

            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog.show();
        }

        // The server id is sent as a decimal string.
        this.bloodPressureAPI.deleteRecordV2(
                this.userinfo.getUserName(),
                this.userinfo.getUserPwd(),
                String.valueOf(bpData.getServerId()), new SoapRequestFinish() {

                    @Override
                    public void onRequestFinish(String program, String statusCode, HashMap<String, Object> data) {

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }

                        // The local row is marked D only after the server confirms, then the list
                        // is reloaded; on any other status the record stays as it was.
                        if ("0".equals(statusCode)) {

                            bpData.setStatus("D");
                            recordDao.updateBloodPressureRecordByRecordId(bpData);
                            setListView(getDataList());

                        } else if ("2".equals(statusCode)) {
                            userLogoutAndShowDialog();

                        } else {
                            //網路串接異常
                            Toast.makeText(BP_refresh_swipe_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    //--------------------------- Record upload [End] ---------------------------
}
