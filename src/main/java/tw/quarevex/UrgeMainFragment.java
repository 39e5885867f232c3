/*
 * Shows a group's recent messages in a pull-to-refresh list and keeps them in sync with the
 * server. The list is always built from the local database, and the network only writes into that
 * database. A sync starts on every resume and on every header pull when a connection is available.
 * It runs two chained SOAP requests: the message list, then the friend profiles. When the second
 * reply arrives, the progress dialog opened before the first request closes and the adapter is
 * rebuilt. The group id from the arguments keys every database read and write and every request.
 */
package tw.quarevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.UrgeRecentlyMsgInfoAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.selvotor.utility.PullToRefreshView;

import tw.com.lanritro.onUpdateTimeListener;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UrgeRecentlyMsgInfo;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class UrgeMainFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener {
    private final CommonFunction function = new CommonFunction();
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();
    protected DatabaseHelper dbHelper;
    private PullToRefreshView mPullToRefreshView;
    /**
     * setAdapter does nothing while it is null.
     */
    public ListView spListView;
    private ProgressDialog progressDialog;
    private onUpdateTimeListener mUpdateTimeListener;
    protected String GroupIdF;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The cast runs before dbHelper is assigned, so a host that does not implement
            // onUpdateTimeListener leaves both the listener and dbHelper null.
            mUpdateTimeListener = (onUpdateTimeListener) context;
            dbHelper = DatabaseProvider.getInstance(context).getDatabaseHelper();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mLinearLayout = inflater.inflate(
                R.layout.pull_to_refresh_urge, container, false);

        // Reads the group id from the fragment arguments, so the fragment must be created with a
        // "GroupIdF" argument.
        GroupIdF = getArguments().getString("GroupIdF");

        mPullToRefreshView = mLinearLayout.findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        // Only the header pull triggers a refresh, because footer refreshing is turned off here.
        mPullToRefreshView.setOnFooterRefreshStatus(false);

        spListView = mLinearLayout.findViewById(R.id.listview_urge_list);

        return mLinearLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the rows already cached for this group straight away, before the sync that
        // onResume starts returns.
        setAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to the foreground opens the progress dialog and starts the two-step sync,
        // with no connection check.
        loadGridData();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Without a connection nothing is fetched, the list keeps its cached rows and the header
        // goes back to rest.
        if (this.function.haveInternet(getActivity())) {
            loadGridData();
        } else {
            mPullToRefreshView.onHeaderRefreshComplete();
        }
    }

    /**
     * Builds a new adapter from the database rows for GroupIdF each time. It runs once when the
     * view is created and again after the friend-profile reply.
     */
    public void setAdapter() {
        if (spListView != null) {
            List<Parcelable> msgList = dbHelper.getUrgeRecentlyMsgInfoList(GroupIdF);
            UrgeRecentlyMsgInfoAdapter adapter = new UrgeRecentlyMsgInfoAdapter(getActivity(), spListView, msgList, GroupIdF);
            spListView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    private void loadGridData() {
        // This dialog is closed at the end of the friend-profile callback, so every path through
        // the message callback must reach that call; onDestroy closes it if the request is still
        // pending.
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing), true);

        callMessageListAPI();
    }

    private void callMessageListAPI() {
        SoapRequestFinish requestFinish = new SoapRequestFinish() {
            @SuppressWarnings("unchecked")
            @Override
            public void onRequestFinish(String procedureName, String errorCode, HashMap<String, Object> result) {
                // An error code of "0" marks success. On any other code nothing is written, but
                // the chain still moves on to the profile request below.
                if (errorCode.equals("0")) {
                    String lastUpdate = (String) result.get("lastUpdate");
                    List<UrgeRecentlyMsgInfo> msgList = (List<UrgeRecentlyMsgInfo>) result.get("msgInfoList");
                    // A null or empty list writes no rows, but the sync time below is still stored
                    // and reported.
                    if (msgList != null && msgList.size() > 0) {
                        for (UrgeRecentlyMsgInfo info : msgList) {
                            dbHelper.updateUrgeRecentlyMsgInfo(GroupIdF, info, lastUpdate);
                        }
                    }
                    ///更新最後更新時間
                    String theTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
                    // Stores the local time, formatted like "2024/01/05 14:30", as the last update
                    // of the UrgeMessageList item. The same text goes to the host through the
                    // listener.
                    dbHelper.updateUrgeLastUpdated(GroupIdF, DatabaseHelper.UrgeDataItem.UrgeMessageList, "", "", theTime);
                    mUpdateTimeListener.onUpdateTime(theTime);
                }
                // Called on success and on failure alike, so the profile callback is always
                // reached and can close the dialog.
                callFriendProfileListAPI();
            }
        };

        UserInfo userInfo = dbHelper.getLoginUserInfo();
        // Both request variants take the same arguments. The stored last-update value for this
        // group's messages is sent with each request.
        if (CustomThemeHelper.getInstance().supportL10N()) {
            this.cheeringAPI.getMessageListByGroupIdL10N(userInfo.getUserName(), userInfo.getUserPwd(),
                    GroupIdF, -1, 60, 1, this.dbHelper.getUrgeRecentlyMsgLastUpdated(GroupIdF), requestFinish);
        } else {
            this.cheeringAPI.getMessageListByGroupIdV2(userInfo.getUserName(), userInfo.getUserPwd(),
                    GroupIdF, -1, 60, 1, this.dbHelper.getUrgeRecentlyMsgLastUpdated(GroupIdF), requestFinish);
        }
    }

    private void callFriendProfileListAPI() {
        UserInfo userInfo = this.dbHelper.getLoginUserInfo();

        this.cheeringAPI.getFriendProfileListByGroupIdV2(userInfo.getUserName(), userInfo.getUserPwd(), GroupIdF,
                this.dbHelper.getUrgeFriendProfileLastUpdated(GroupIdF), new SoapRequestFinish() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onRequestFinish(String procedureName, String errorCode, HashMap<String, Object> result) {
                        if (errorCode.equals("0")) {
                            String lastUpdate = (String) result.get("lastUpdate");
                            List<String[]> profileList = (List<String[]>) result.get("profileList");

                            if (profileList != null && profileList.size() > 0) {
                                for (String[] info : profileList) {
                                    // Each profile row is read by position. Element 0 keys both
                                    // the profile and the picture, elements 1 and 3 are stored,
                                    // and element 2 holds Base64 image data decoded with the
                                    // DEFAULT flags. Each row therefore needs at least four
                                    // elements.
                                    dbHelper.updateUrgeFriendProfile(GroupIdF, info[0], info[1], "", info[3], lastUpdate);
                                    dbHelper.insertOrUpdatePic(info[0], Base64.decode(info[2], Base64.DEFAULT));
                                }
                            }
                            ///更新最後更新時間
                            String theTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(new Date());
                            // After the profile step only the host is told the time; nothing is
                            // written to the last-updated table at this point.
                            mUpdateTimeListener.onUpdateTime(theTime);
                        }

                        // These final steps run whatever the error code was. They reset the pull
                        // header, close the dialog and redraw the list from the database.
                        mPullToRefreshView.onHeaderRefreshCompleteOnLastUpdate();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.cancel();

                        setAdapter();
                    }
                });
    }
}
