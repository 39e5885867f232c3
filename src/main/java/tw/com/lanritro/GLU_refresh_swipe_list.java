/*
 * Shows blood glucose records in a list that supports pull-to-refresh and a swipe-left delete
 * action. setListView rebinds the list view and attaches the refresh listener each time it is
 * called. It installs the swipe menu only when the array is non-null, and keeps the array so a
 * swiped row position can be mapped back to its record. Pulling down starts either a full download
 * or a sync, and a sync's outcome comes back through onBGRecordSync. Deleting asks for
 * confirmation, then either marks a phone-only record deleted locally or asks the server first;
 * both paths reload with setListView(getDataList()).
 */
package tw.com.lanritro;

import android.app.AlertDialog;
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

import tw.com.meldarix.commonlibrary.internet.webapi.soap.BloodSugarAPI;
import tw.com.meldarix.wghserieslibrary.entity.BloodGlucoseData;
import tw.com.lanleto.R;

public class GLU_refresh_swipe_list extends GLU_list {

    private RefreshSwipeMenuListView listView;

    /**
     * Holds the array last passed to setListView; the menu click listener indexes it by row
     * position, so it has to match the rows currently shown.
     */
    private BloodGlucoseData[] gluDataArray = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setListView(BloodGlucoseData[] gluDataArray) {
        // This runs on every reload, including after deletes and syncs, so listener setup is
        // repeated each time and the cached array is replaced.
        super.setListView(gluDataArray);

        listView = findViewById(R.id.llallGroupItems);
        listView.setOnHeaderRefreshListener(onHeaderRefreshListener);

        //listview設定
        this.gluDataArray = gluDataArray;
        if(gluDataArray != null) {
            listView.setMenuCreator(list_swipeMenu_Creator);
            listView.setOnMenuItemClickListener(onMenuItemClickListener);

        }else{
            // With no data the swipe menu and its click handler are cleared, so no swipe can reach
            // the null array.
            listView.setMenuCreator(null);
            listView.setOnMenuItemClickListener(null);
        }
    }

    //往左滑設定Options
    private final SwipeMenuCreator list_swipeMenu_Creator = new SwipeMenuCreator() {
        // Only one item is added, so index 0 in the click listener is always the delete action;
        // the 75 dp width is converted to pixels for the current screen density.
        @Override
        public void create(SwipeMenu menu) {
            // create "delete" item
            SwipeMenuItem openItem = new SwipeMenuItem(
                    getApplicationContext());
            // set item background
            openItem.setBackground(new ColorDrawable(Color.RED));
            // set item width
            openItem.setWidth(commonfun.dp2px(getResources(), 75));
            // set item title
            openItem.setTitle(R.string.delete);
            // set item title fontsize
            openItem.setTitleSize(20);
            // set item title font color
            openItem.setTitleColor(Color.WHITE);
            // add to menu
            menu.addMenuItem(openItem);

        }
    };

    //下拉refresh設定
    private final RefreshSwipeMenuListView.OnHeaderRefreshListener onHeaderRefreshListener = () -> {
        //重抓記錄
        if(commonfun.haveInternet(GLU_refresh_swipe_list.this)) {
            // Refresh is refused while an upload is in progress, and every refused or offline
            // branch closes the header itself so the refresh animation never stays stuck.
            if(!BloodSugarAPI.isRecordUploading) {
                // An empty stored server version starts a full download and closes the header at
                // once; otherwise a sync starts, and the header stays open until onBGRecordSync
                // closes it.
                if (dbHelper.getGLULastServerVersion().equals("")) {
                    downloadBGRecordService();
                    listView.onHeaderRefreshComplete();
                }
                //系統資料已完整
                else {
                    getBGRecordSyncService();
                }
            }else{
                Toast.makeText(GLU_refresh_swipe_list.this, R.string.processing, Toast.LENGTH_SHORT).show();
                listView.onHeaderRefreshComplete();
            }
        }else{
            Toast.makeText(GLU_refresh_swipe_list.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            listView.onHeaderRefreshComplete();
        }
    };

    //左滑點選option 項目
    private final RefreshSwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener =
            (position, menu, index) -> {

                // delete 刪除
                if(index == 0) {
                    //詢問是否刪除記錄
                    getDelAlertDialog(getResources().getString(R.string.delete_confirm), gluDataArray[position]).show();
                }
            };

    //確認刪除的dialog
    private AlertDialog getDelAlertDialog(String message, final BloodGlucoseData record){
        // The positive button still requires internet even for a record that exists only on the
        // phone; the negative button just dismisses the dialog.
        AlertDialog.Builder dialog_build_obj = new AlertDialog.Builder(this);
        View center_text_dialog = LayoutInflater.from(this).inflate(R.layout.center_text_dialog, null);
        dialog_build_obj.setView(center_text_dialog);
        TextView tvMessage = center_text_dialog.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
        dialog_build_obj.setPositiveButton(R.string.submit, (dialog, which) -> {
            if(commonfun.haveInternet(GLU_refresh_swipe_list.this)) {
                // A server id of 0 means the record exists only on the phone. It is marked "D"
                // locally, leaves the pending uploads, and no server call is made. Internet is
                // still required to reach this branch.
                if(record.getServerId() == 0) { //只存在手機端
                    //取得列修改為已刪除
                    record.setStatus("D");
                    record.setUpdateFlag(0);
                    recordDao.updateBloodGlucoseRecordByRecordId(record);
                    // Re-reading and rebinding also replaces gluDataArray, keeping later swipe
                    // positions in step with the rows on screen.
                    setListView(getDataList());
                }else{
                    deleteBGRecordService(record);
                }

            }else{
                Toast.makeText(GLU_refresh_swipe_list.this, R.string.network_not_connect, Toast.LENGTH_SHORT).show();
            }
        });
        dialog_build_obj. setNegativeButton(R.string.strCancel, null);
        return dialog_build_obj.create();
    }

    //刪除血糖記錄
    private void deleteBGRecordService(final BloodGlucoseData record){
        // The progress dialog is shown only if it exists and is not already visible, and the
        // callback cancels it before looking at the result, so every outcome closes it.
        if(progressDialog != null && !progressDialog.isShowing()){
            progressDialog.show();
        }

        // The server id is sent as a string; the result "0" means deleted, "2" means the token was
        // rejected, and anything else shows an unstable-network toast.
        bloodSugarAPI.deleteRecordV2(userinfo.getUserName(), userinfo.getUserPwd(), String.valueOf(record.getServerId()), (message, result, dataMap) -> {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.cancel();
            }

            //刪除成功
            if(result.equals("0")) {
                //取得列修改為已刪除
                record.setStatus("D");
                // Unlike the phone-only branch, the update flag is not touched here; only the
                // status changes before the list is reloaded.
                recordDao.updateBloodGlucoseRecordByRecordId(record);
                setListView(getDataList());
            }
            //token 錯誤
            else if (result.equals("2")) {
                userLogoutAndShowDialog();
            }else{
                Toast.makeText(GLU_refresh_swipe_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }
        });

    }

    //同步後的動作
    @Override
    protected void onBGRecordSync(String result) {
        // On success the header is closed with the last-update variant and the list is reloaded;
        // on any other result it is closed plainly and the record list is left unchanged.
        if("0".equals(result)) {
            listView.onHeaderRefreshCompleteOnLastUpdate();
            setListView(getDataList());
        }else {
            listView.onHeaderRefreshComplete();
            //token 錯誤
            if ("2".equals(result)) {
                userLogoutAndShowDialog();
            }else{
                Toast.makeText(GLU_refresh_swipe_list.this, R.string.network_not_stable, Toast.LENGTH_SHORT).show();
            }

        }
    }
}
