/*
 * Adds pull-to-refresh and a swipe-to-delete menu to wgt_list's record list on a
 * RefreshSwipeMenuListView. Every setListView call keeps the shown array, so a swiped position
 * maps to its record, and reattaches the refresh and menu handlers. Pulling the header runs the
 * parent's server sync, whose result arrives in the overridden onMRSyncService and ends the
 * refresh animation. A confirmed delete sets status "D" on the record, either only locally or
 * after the server delete succeeds, and then reloads the list from the database.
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
import com.zendarel.utility.CustomThemeHelper;

import java.util.HashMap;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.MeasurementAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.WeightRecord;
import tw.com.lanleto.R;

public class wgt_refresh_swipe_list extends wgt_list {

    /**
     * Set in setListView, which wgt_list.onCreate calls, so it is assigned before any sync
     * callback reaches onMRSyncService.
     */
    private RefreshSwipeMenuListView listView;   
    /**
     * Swipe menu positions index this array, so it must be replaced every time the adapter
     * changes.
     */
    private WeightRecord[] wgtDataArray = null;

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
    public void setListView(WeightRecord[] wgtDataArray) {

	// The parent sets the adapter and item click on the same view; this override then adds the
	// refresh and swipe behavior on top.
	super.setListView(wgtDataArray);

	listView = (RefreshSwipeMenuListView) findViewById(R.id.llallGroupItems);
	listView.setOnHeaderRefreshListener(onHeaderRefreshListener);

	this.wgtDataArray = wgtDataArray;

	if (wgtDataArray != null) // Set Swipe Menu
	{

	    listView.setMenuCreator(list_swipeMenu_Creator);
	    listView.setOnMenuItemClickListener(onMenuItemClickListener);

	    // auto-measured records cannot be swiped when their deletion is not supported
	    if(!CustomThemeHelper.getInstance().supportAutoRecordDelete()) {
		// Only a record whose auto-measure flag is exactly "Y" gets false; flags {"Y", null, "N"}
		// give {false, true, true}. itemIds only supplies the length.
		int[] itemIds=new int[wgtDataArray.length];
		Boolean[] canSwipe = new Boolean[itemIds.length];
		for (int recordCount = 0; recordCount < itemIds.length; recordCount++) {
		    String autoFlag = wgtDataArray[recordCount].getAutoMeasure();
		    canSwipe[recordCount] = (autoFlag == null || !autoFlag
			    .equals("Y"));
		}
		listView.setCanSwipeItemList(canSwipe);
	    }
	} else {
	    // With no data the placeholder row gets no swipe menu.
	    listView.setMenuCreator(null);
	    listView.setOnMenuItemClickListener(null);
	}
    }

    private AlertDialog getDelAlertDialog(String message,
	    final WeightRecord record) {

	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

	LayoutInflater inflater = LayoutInflater.from(this);
	View dialogView = inflater
		.inflate(R.layout.center_text_dialog, null);
	alertDialog.setView(dialogView);
	TextView tvMessage = (TextView) dialogView
		.findViewById(R.id.tvMessage);
	tvMessage.setText(message);

	alertDialog.setPositiveButton(R.string.submit,
		new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {
			// The network check covers both paths, so even a local-only delete is refused while
			// offline.
			if (commonfun.haveInternet(wgt_refresh_swipe_list.this)) {
			    // A record with no server id (empty or "0") only gets status "D" locally. Otherwise the server
			    // delete must succeed with "0" before the local record is marked.
			    if (record.getServerID().length() == 0 || "0".equals(record.getServerID())) {
				record.setStatus("D");
				recordDao.updateWeightRecordByRecordId(record);
				setListView(getDataList());
			    } else {
				deleteWeightRecordService(record);
			    }
			} else {
			    Toast.makeText(wgt_refresh_swipe_list.this, R.string.network_not_connect,
				    Toast.LENGTH_SHORT).show();
			}

		    }
		});

	alertDialog.setNegativeButton(R.string.strCancel, null);

	AlertDialog pop = alertDialog.create();
	return pop;
    }

    private void deleteWeightRecordService(final WeightRecord record) {
	if (progressDialog != null) {
	    if (progressDialog.isShowing()) {
		progressDialog.dismiss();
	    }
	    // Any dialog already showing is dismissed before it is shown again for the delete request.
	    progressDialog.show();
	}
	measurementAPI.deleteRecordV2(userinfo.getUserName(),
		userinfo.getUserPwd(), record.getServerID(),
		new SoapRequestFinish() {

		    @Override
		    public void onRequestFinish(String requestTag,
			    String resultCode, HashMap<String, Object> object) {
			if (progressDialog != null) {
			    if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			    }
			}
			// Result codes are handled like a sync: "0" marks the record "D" and reloads, "2" logs
			// the user out, and any other code shows a toast.
			if ("0".equals(resultCode)) {
			    record.setStatus("D");
			    recordDao.updateWeightRecordByRecordId(record);
			    setListView(getDataList());
			} else if ("2"
				.equals(resultCode)) {
			    userLogoutAndShowDialog();
			} else {
			    Toast.makeText(wgt_refresh_swipe_list.this,
				    R.string.network_not_stable, Toast.LENGTH_SHORT).show();
			}

		    }
		});
    }

    /**
     * Builds a single red delete item 75 dp wide; as the only item it has index 0, the one
     * onMenuItemClick handles.
     */
    private final SwipeMenuCreator list_swipeMenu_Creator = new SwipeMenuCreator() {

	@Override
	public void create(SwipeMenu menu) {
	    // create "delete" item
	    SwipeMenuItem deleteItem = new SwipeMenuItem(
		    getApplicationContext());
	    // set item background
	    deleteItem.setBackground(new ColorDrawable(0xFFFF0000));
	    // set item width
	    deleteItem.setWidth(commonfun.dp2px(getResources(), 75));
	    deleteItem.setTitle(R.string.delete);
	    deleteItem.setTitleSize(20);
	    deleteItem.setTitleColor(Color.WHITE);
	    // add to menu
	    menu.addMenuItem(deleteItem);
	}
    };

    private final RefreshSwipeMenuListView.OnHeaderRefreshListener onHeaderRefreshListener = new RefreshSwipeMenuListView.OnHeaderRefreshListener() {
	@Override
	public void onReFresh() {
	    // Offline, or while an upload chain runs, the refresh ends at once with a toast; otherwise
	    // it ends in onMRSyncService when the sync callback arrives.
	    if (commonfun.haveInternet(wgt_refresh_swipe_list.this)) {
		if (!MeasurementAPI.isRecordUploading) {
		    getMRecordSyncService();
		} else {
		    Toast.makeText(wgt_refresh_swipe_list.this, R.string.processing, Toast.LENGTH_SHORT)
			    .show();
		    listView.onHeaderRefreshComplete();
		}
	    } else {
		Toast.makeText(wgt_refresh_swipe_list.this, R.string.network_not_connect,
			Toast.LENGTH_SHORT).show();
		listView.onHeaderRefreshComplete();
	    }
	}
    };

    private final RefreshSwipeMenuListView.OnMenuItemClickListener onMenuItemClickListener = new RefreshSwipeMenuListView.OnMenuItemClickListener() {
	@Override
	public void onMenuItemClick(int position, SwipeMenu menu, int index) {
	    // position indexes the array saved by the last setListView, so it matches the rows
	    // currently shown.
	    switch (index) {
	    case 0:
		getDelAlertDialog(

			getResources().getString(
				R.string.delete_confirm),
			wgtDataArray[position]).show();
		break;
	    }
	}
    };

    // override parent's method
    @Override
    protected void onMRSyncService(String resultCode) {
	// On success the header is closed with its last-update variant before the list is reloaded; on
	// any other code it is closed plainly before the logout or toast.
	if ("0".equals(resultCode)) {
	    listView.onHeaderRefreshCompleteOnLastUpdate();
	    setListView(getDataList());
	} else {
	    listView.onHeaderRefreshComplete();
	    if ("2".equals(resultCode)) {
		userLogoutAndShowDialog();
	    } else {
		Toast.makeText(this, R.string.network_not_stable, Toast.LENGTH_SHORT)
			.show();
	    }

	}
    }

}
