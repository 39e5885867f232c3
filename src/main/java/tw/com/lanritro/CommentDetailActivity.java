/*
 * Shows one meal comment: the author name, the date and HTML content in a WebView. Name, date and
 * content come from the launching intent. When the content is missing, a background service is
 * asked for it by server id, and a broadcast receiver parses the returned XML. The receiver then
 * displays the comment text and stores it through dbHelper. The receiver lives on the application
 * context from onCreate to onDestroy.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.service.GetCommentsService;
import com.zendarel.utility.MainActivity;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import tw.com.lanleto.R;

public class CommentDetailActivity extends MainActivity {
	/**
	 * Action the comment receiver is filtered on; a matching broadcast must carry "result" and,
	 * when successful, an XML string in "comments".
	 */
	public final static String GetCommentsServiceCode = "WowGoHealth_GET_COMMENTS_SERVICE";
	
	private WebView webView;
	private ProgressDialog progressDialog;
	/**
	 * Server-side comment id from the "ServerId" extra, or -1 if absent. It is used both to
	 * request the comment and as the key when the fetched text is saved locally.
	 */
	private int intServerId;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean showTitleBar = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.meal_history_comment_view);
		initTitleBarWithBackBtn(showTitleBar, getString(R.string.meal_history_comment));
		TextView tvName = (TextView)findViewById(R.id.tvName);
		TextView tvDate = (TextView)findViewById(R.id.tvDate);
		webView = (WebView)findViewById(R.id.webview);
		webView.setBackgroundColor(Color.WHITE);
		
		// The top and bottom margins scale with screen height: height in dp minus 175, back in
		// pixels. For example, 1920 px at density 3 gives 640 dp, minus 175 is 465 dp, which is
		// 1395 px, so the top margin is 139 px and the bottom is 93 px.
		float marginFactor = 175;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		double margin = dm.heightPixels/dm.density-marginFactor;
		margin = margin*dm.density;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		params.setMargins(params.leftMargin, (int)(margin/10), params.rightMargin, (int)(margin/15));
		webView.setLayoutParams(params);
		
		WebSettings settings = webView.getSettings();
		if (settings != null)
			settings.setJavaScriptEnabled(true);
		
		Intent intent = getIntent();
		intServerId = intent.getIntExtra("ServerId", -1);
		String name = intent.getStringExtra("DisplayName");
		String date = intent.getStringExtra("CommentDate");
		String content = intent.getStringExtra("Content");
		
		IntentFilter intentfilter = new IntentFilter(GetCommentsServiceCode);
        intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(
                getApplicationContext(),
                onGetCommentsService,
                intentfilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        
        // Keeps only the text before the first space and turns dashes into slashes, so a value
        // shaped like yyyy-MM-dd HH:mm is shown as yyyy/MM/dd. Values with no space, or starting
        // with one, are kept whole apart from the dash swap.
        int index = date.indexOf(' ');
        if (index > 0)
        	date = date.substring(0, index);
        date = date.replace('-', '/');
        
		tvName.setText(name);
		tvDate.setText(date);
		// Content passed in the intent is shown directly; a network request is made only when it
		// is absent.
		if (content == null)
			getCommentsService(intServerId);
		else
			webView.loadData(content, "text/html; charset=UTF-8", null);
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        
        if (progressDialog != null && progressDialog.isShowing())
        	progressDialog.cancel();
    }
	
	@Override
    public void onDestroy() {
        getApplicationContext().unregisterReceiver(onGetCommentsService);
		super.onDestroy();
	}
	
	@Override
    protected void onTitleBackClick(View v) {
		super.onTitleBackClick(v);
		onBackPressed();
    }
	
	private final BroadcastReceiver onGetCommentsService = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent){
			if(progressDialog != null && progressDialog.isShowing())
				progressDialog.cancel();
			
			String result = intent.getStringExtra("result");
			// On any result other than "0" the receiver only closes the dialog, so the WebView
			// stays blank.
			if (result.equals("0")) {
				String xml = intent.getStringExtra("comments");
				try {
					InputSource source=new InputSource(new StringReader(xml));
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// keep entity references from being expanded
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					// Every external entity lookup resolves to an empty input, so the parser never
					// fetches outside resources.
					db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
					Document doc = db.parse(source);
					doc.getDocumentElement().normalize();
					// Reads the first Comment element inside the first Comments element. A missing
					// element throws, and the catch below only logs it.
					Element element = (Element)doc.getElementsByTagName("Comments").item(0);
					Element commentElement = (Element)element.getElementsByTagName("Comment").item(0);
					String comment = commentElement.getTextContent();
					webView.loadData(comment, "text/html; charset=UTF-8", null);
					
					// The fetched text is saved under intServerId, so the comment can later be
					// passed in as content instead of fetched again.
					dbHelper.updateCommentData(intServerId, comment);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Unlike the calorie screen, a missing connection does nothing here: the screen stays open
	 * with an empty WebView.
	 */
	public void getCommentsService(int commentId){
		boolean isWifi = commonfun.haveInternet(this);
		if (isWifi){
			progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing), true);
			Intent intent = new Intent();
			intent.setClass(this, GetCommentsService.class);
			intent.putExtra("commentId", commentId);
			startService(intent);
		}
	}
}
