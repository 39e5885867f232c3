/*
 * Enables and opens DNA report links. The launching intent may hold a JSON array of products. For
 * each entry, the matching SB or SO button is enabled and a background thread queries the report
 * endpoint built from that entry's fields. Each thread stores the status and, on success, the
 * report URL in fields shared with the UI thread. The button handlers read those fields when
 * tapped and open the URL in a browser, or show the status in a toast.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.zendarel.utility.MainActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.lanleto.R;

public class DNA_Report extends MainActivity {
    private String SB_url;
    private String SO_url;
    /**
     * Status string "s" from the SB request; null means no reply has been stored yet. It is
     * volatile and written after SB_url, so a click that sees "1" also sees the URL.
     */
    private volatile String SB_result;
    private volatile String SO_result;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean showTitleBar = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.dna__report);
        initTitleBarWithBackBtn(showTitleBar,getString(R.string.strDNA));

        Button btn_SB = (Button)findViewById(R.id.btn_SB);
        Button btn_SO = (Button)findViewById(R.id.btn_SO);

        if(getIntent().getStringExtra("result")!=null){
            String json = getIntent().getStringExtra("result");

            try {
                JSONArray list = new JSONArray(json);
                // Every entry needs all five string keys; a missing key throws, and the catch ends
                // processing of the whole remaining array.
                for(int i=0;i<list.length();i++){
                    if(list.getJSONObject(i)!=null){
                        String dnaUrl = list.getJSONObject(i).getString("dnaurl");
                        String mappingId = list.getJSONObject(i).getString("mappingId");
                        String product = list.getJSONObject(i).getString("product");
                        String ts = list.getJSONObject(i).getString("ts");
                        String token = list.getJSONObject(i).getString("token");
                        if(product.equals("SB")){
                            setButton(btn_SB);
                        }else if(product.equals("SO")){
                            setButton(btn_SO);
                        }
                        // One thread per entry. Products other than SB and SO still send a
                        // request, but Get stores nothing for them.
                        new Thread(() -> Get(dnaUrl,mappingId,product,ts,token)).start();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        btn_SB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three outcomes: null means the request has not finished or failed before storing
                // a status, "1" opens the report, and any other status is shown inside the toast.
                if(SB_result!=null){
                    if(SB_result.equals("1")){
                        Uri uri = Uri.parse(SB_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }else{
                        Toast.makeText(DNA_Report.this,getResources().getString(R.string.network_not_stable)+"("+SB_result+")",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(DNA_Report.this,getResources().getString(R.string.network_not_stable),Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_SO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(SO_result!=null){
                    if(SO_result.equals("1")){
                        Uri uri = Uri.parse(SO_url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }else{
                        Toast.makeText(DNA_Report.this,getResources().getString(R.string.network_not_stable)+"("+SO_result+")",Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(DNA_Report.this,getResources().getString(R.string.network_not_stable),Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }


    /**
     * Buttons start out in their layout state and are switched to the selected background and
     * enabled only for products present in the intent.
     */
    private void setButton(Button btn){
        btn.setBackgroundResource(R.drawable.switcher_corner_select_background);
        btn.setEnabled(true);
    }


    /**
     * Runs on a background thread and blocks on a synchronous OkHttp call. It returns the "s"
     * value, or "404" when the body is null or any step throws.
     */
    public String Get(String dnaUrl,String mappingId,String product,String ts,String token) {
        String responseData = "404";
        OkHttpClient client = new OkHttpClient();
        // Backslashes are stripped, so an escaped URL such as one containing \/ becomes a plain
        // path before the five fields are joined with slashes.
        dnaUrl = dnaUrl.replace("\\","");
        String Url = dnaUrl+"/"+mappingId+"/"+product+"/"+ts+"/"+token;
        Request request = new Request.Builder()
                .url(Url)
                .addHeader("Content-Type","application/json")
                .build();
        try {
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if(body!=null) {
                String responseBody = body.string();
                JSONObject json = new JSONObject(responseBody);
                String result = json.getString("s");
                responseData = result;

                if(product.equals("SB")){
                    // The URL is stored before the volatile status write, so the UI thread never
                    // sees status "1" together with a stale or null URL.
                    if(result.equals("1")){
                        SB_url = json.getString("url");
                    }
                    SB_result = result;
                }else if(product.equals("SO")){
                    if(result.equals("1")){
                        SO_url = json.getString("url");
                    }
                    SO_result = result;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseData;
    }
}
