/*
 * Lists news items fetched from a SOAP service and opens the tapped item's URL in
 * App_news_content. onCreate wires the list's click handler, then either shows a progress dialog
 * and requests the list, or, when offline, shows a dialog whose button closes the screen. The
 * request's callback fills mNewsDataList and builds the adapter from it, so list positions and
 * clicked items refer to the same list; error replies show a closing dialog instead. mDestroyed
 * lets the callback ignore replies that come after onDestroy.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendarel.utility.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.NewsData;
import tw.com.lanleto.R;

public class NewsActivity extends MainActivity {

    //table view
    private ListView mListView;
    /**
     * Starts empty and is replaced by the service's list; the click handler reads items from
     * whichever list is current.
     */
    private List<NewsData> mNewsDataList = new ArrayList<>();

    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy. The request callback checks it so it does not touch dialogs or views of a
     * destroyed activity.
     */
    private boolean mDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isTitleCreated = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.news);

        try {

            initTitleBarWithBackBtn(isTitleCreated, getString(R.string.strnews));

            mListView = findViewById(R.id.listView);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes the same list the adapter was built from, so it matches the
                    // row tapped.
                    NewsData newsData = mNewsDataList.get(position);
                    Intent intent = new Intent();
                    intent.setClass(NewsActivity.this, App_news_content.class);
                    intent.putExtra("NewsURL", newsData.getNewsUrl());
                    startActivity(intent);
                }
            });

            if(commonfun.haveInternet(NewsActivity.this)){
                // Not cancelable by the user (last argument false), so it stays until the reply
                // arrives or the activity is destroyed.
                progressDialog = ProgressDialog.show(this,"",this.getResources().getString(R.string.processing),true,false);
                callNewsListService();
            } else {
                AlertDialog.Builder AlertExit = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                View parentContainer = inflater.inflate(R.layout.center_text_dialog, null);
                TextView tvMessage = parentContainer.findViewById(R.id.tvMessage);
                tvMessage.setText(getString(R.string.network_not_connect));

                AlertExit.setView(parentContainer);
                AlertExit.setPositiveButton(R.string.submit,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                final AlertDialog dialog = AlertExit.create();
                dialog.setCanceledOnTouchOutside(false);
                // Neither back nor an outside touch dismisses it; the only way on is the button,
                // which finishes the activity.
                dialog.setCancelable(false);
                dialog.show();
            }


        } catch (Exception e) {
            // Any exception during setup is reported through sendErrLog and the screen stays open.
            commonfun.sendErrLog(e, NewsActivity.this, "NewsActivity onCreate Exception");
        }

    }

    private void callNewsListService(){

        // Sends the current user's name, password and the language resource value; the reply
        // arrives through onRequestFinish.
        SoapProvider.getInstance().getHomeAPI().getNewsList(userinfo.getUserName(),
                                                                 userinfo.getUserPwd(),
                                                                 getString(R.string.language),
                                                                 new SoapRequestFinish() {
            @Override
            public void onRequestFinish(String api, String res, HashMap<String,Object> mSoapResData) {

                if (mDestroyed) {
                    return;
                }

                if(progressDialog != null && progressDialog.isShowing()){
                    progressDialog.cancel();
                }

                String msg = "";
                boolean isShowDialog = false;
                // "0" is success with the items under "list"; a null list keeps the previous,
                // initially empty, list and gives an empty ListView. "5" means no news, and any
                // other code is treated as an unstable network. Both of those show a dialog that
                // finishes the activity.
                if (res.equals("0")) {
                    List<NewsData> list = (List<NewsData>) mSoapResData.get("list");

                    if(list != null){
                        mNewsDataList = list;
                    }
                }
                else if (res.equals("5")) {
                    isShowDialog = true;
                    msg = getString(R.string.current_no_news);
                }
                else {
                    isShowDialog = true;
                    msg = getString(R.string.network_not_stable);
                }

                if(isShowDialog) {
                    AlertDialog.Builder AlertExit = new AlertDialog.Builder(NewsActivity.this);
                    LayoutInflater inflater = LayoutInflater.from(NewsActivity.this);
                    View parentContainer = inflater.inflate(R.layout.center_text_dialog, null);
                    TextView tvMessage = parentContainer.findViewById(R.id.tvMessage);
                    tvMessage.setText(msg);

                    AlertExit.setView(parentContainer);
                    AlertExit.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    final AlertDialog dialog = AlertExit.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    dialog.show();
                } else {
                    // Reached only on success. The adapter shares mNewsDataList, so getView and
                    // the click handler see the same items.
                    ListItemAdapter listItemAdapter = new ListItemAdapter(NewsActivity.this, R.layout.news_item, mNewsDataList);
                    mListView.setAdapter(listItemAdapter);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        mDestroyed = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        NewsActivity.super.onBackPressed();
    }

    private class ListItemAdapter extends ArrayAdapter<NewsData> {

        private final int layoutResourceID;
        private final List<NewsData> listItems;

        public ListItemAdapter(Context context, int layoutResId, List<NewsData> listItem) {
            super(context, layoutResId, listItem);
            layoutResourceID = layoutResId;
            listItems = listItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses convertView when the ListView passes one and inflates a new row only
            // otherwise. attachToRoot false uses parent for layout parameters without adding the
            // row to it.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(layoutResourceID, parent, false);
            }

            TextView tvItemTitle = row.findViewById(R.id.tvTitle);
            TextView tvItemSubTitle = row.findViewById(R.id.tvSubTitle);

            NewsData newsData = listItems.get(position);
            tvItemTitle.setText(newsData.getTitle());
            tvItemSubTitle.setText(newsData.getSubtitle());

            return row;
        }
    }
}
