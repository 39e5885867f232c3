/*
 * Lists the partners who joined a group. A heading is built from the group name, id and password
 * passed in the arguments. Rows shown come only from the local database: they load when the view
 * is created, and on each resume, if a connection exists, the friend list is fetched from the
 * server. That fetch sends the stored last-update value, saves each returned partner, rebuilds the
 * adapter, records the sync time and closes the progress dialog.
 */
package tw.quarevex;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zendarel.entity.CommonFunction;
import com.zendarel.utility.UrgePartnerInfoAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.CheeringAPI;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UrgePartnerInfo;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class UrgePartnerListFragment extends Fragment {
    private final CommonFunction function = new CommonFunction();
    private final CheeringAPI cheeringAPI = SoapProvider.getInstance().getCheeringAPI();
    private DatabaseHelper dbHelper;
    private ListView partnerList;
    private ProgressDialog progressDialog;
    private String GroupIdF;
    private String GroupPwd;
    private String GroupName;
    private TextView tvTitle, tvTitle2;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        dbHelper = DatabaseProvider.getInstance(context).getDatabaseHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.urge_partner, container, false);

        Bundle args = getArguments();
        // All three values come from the arguments, so the fragment must be created with
        // "GroupIdF", "GroupName" and "GroupPwd".
        GroupIdF = args.getString("GroupIdF");
        GroupName = args.getString("GroupName");
        GroupPwd = args.getString("GroupPwd");

        tvTitle = view.findViewById(R.id.tvUrgeSetInfo);
        tvTitle2 = view.findViewById(R.id.tvUrgeSetInfo2);
        partnerList = view.findViewById(R.id.gvPartner);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The group name is wrapped between a resource prefix and a literal closing bracket. The
        // subtitle joins the id and password with string resources in between.
        String title = getResources().getString(R.string.you_have_join) + GroupName + "」";
        tvTitle.setText(title);
        String subTitle = getResources().getString(R.string.groupID) + GroupIdF + getResources().getString(R.string.group_password) + GroupPwd + getResources().getString(R.string.down_brackets);
        tvTitle2.setText(subTitle);

        // Fills the list from cached rows before the network request started in onResume returns.
        setAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();

        loadPartnerData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void setAdapter() {
        if (partnerList != null) {
            // This local list shadows the partnerList field, so the field holding the ListView is
            // reached through this.partnerList.
            List<Parcelable> partnerList = dbHelper.getUrgePartnerInfoList(GroupIdF);
            UrgePartnerInfoAdapter adapter = new UrgePartnerInfoAdapter(getActivity(), partnerList);
            this.partnerList.setAdapter(adapter);
        }
    }

    private void loadPartnerData() {
        // Without a connection nothing happens: no dialog opens and the list keeps its cached
        // rows.
        if (this.function.haveInternet(getActivity())) {
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.processing), true);
            UserInfo userInfo = this.dbHelper.getLoginUserInfo();

            this.cheeringAPI.getFriendListByGroupIdV3(userInfo.getUserName(), userInfo.getUserPwd(), GroupIdF,
                    dbHelper.getUrgePartnerLastUpdated(GroupIdF), new SoapRequestFinish() {
                        @SuppressWarnings("unchecked")
                        @Override
                        public void onRequestFinish(String procedureName, String errorCode, HashMap<String, Object> result) {
                            if (errorCode.equals("0")) {
                                String lastUpdate = (String) result.get("lastUpdate");
                                List<UrgePartnerInfo> partnerList = (List<UrgePartnerInfo>) result.get("urgePartnerInfoList");
                                // A non-null list rebuilds the adapter even when it is empty. A
                                // null list skips the rebuild but still records the sync time.
                                if (partnerList != null) {
                                    for (UrgePartnerInfo info : partnerList) {
                                        dbHelper.updateUrgePartnerInfo(GroupIdF, info, lastUpdate);
                                    }

                                    setAdapter();
                                }
                                ///更新最後更新時間
                                String theTime = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
                                dbHelper.updateUrgeLastUpdated(GroupIdF, DatabaseHelper.UrgeDataItem.UrgeFriendList, "", "", theTime);
                            }

                            // Closes the dialog whatever the error code, so a failed request does
                            // not leave it showing.
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.cancel();
                        }
                    });
        }
    }
}
