/*
 * Splash screen that opens the database, then after a short delay picks the next screen. onCreate
 * posts goNext on a Handler to run 500 ms later. goNext gathers login extras from the launching
 * intent and a serial number read from an app link on the clipboard, and decides whether to ask
 * for registration. A worker thread then waits and starts either the main page or the login page
 * before finishing this activity. getSerialNumberFromClipBoard returns an empty string whenever
 * the clipboard holds no usable link, and goNext treats that as no serial.
 */
package tw.com.lanritro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.zendarel.utility.CustomThemeHelper;

import org.json.JSONObject;

import tw.com.meldarix.commonlibrary.helper.ClipboardHelper;
import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;
import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;
import tw.com.meldarix.wghserieslibrary.database.DatabaseProvider;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class WelcomePage extends Activity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.welcome);
            ImageView welcome = (ImageView)findViewById(R.id.ivFullScreen);
            // The bitmap is looked up by the "welcomePage" key, with the bundled welcome drawable
            // id passed alongside it.
            welcome.setImageBitmap(CustomThemeHelper.getInstance().getBitmap("welcomePage", R.drawable.welcome));

            //Load DB
            DatabaseHelper dbHelper = DatabaseProvider.getInstance().getDatabaseHelper();
            // The returned handle is discarded; the call only opens the database here, before
            // goNext reads the login user and the stored serial from it.
            dbHelper.getWritableDatabase();

            //go to the next page after a short delay
            final Handler welcome_handler = new Handler();
            // The Handler is created on the UI thread, so goNext also runs there, 500 ms after
            // onCreate.
            welcome_handler.postDelayed(() -> goNext(dbHelper), 500);
        }
        catch (Exception e)
        {
            // If anything above throws before postDelayed, goNext is never scheduled and no next
            // activity is started; the exception is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            // These flags are reapplied on every focus gain, so the splash stays full screen with
            // the navigation bar hidden each time the window regains focus.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void goNext(DatabaseHelper dbHelper)
    {
        // Each value stays empty when its extra is absent, so the length checks below treat a
        // missing extra like an empty one.
        String account = "", password = "", serialno = "";
        Intent intentData = this.getIntent();

        if(intentData.hasExtra("account"))
        {
            account = intentData.getStringExtra("account");
        }
        if(intentData.hasExtra("password"))
        {
            password = intentData.getStringExtra("password");
        }
        if(intentData.hasExtra("serial"))
        {
            serialno = intentData.getStringExtra("serial");
        }

        Intent intent = new Intent();
        // Login extras are forwarded only when all three values are non-empty and the serial
        // equals this fixed value exactly, including letter case; otherwise the next screen gets
        // no login data.
        if(account.length() > 0 && password.length() > 0 && serialno.length() > 0 && serialno.equals("06239c2c"))
        {
            intent.putExtra("login", "true");
            intent.putExtra("username", account);
            intent.putExtra("password", password);
            intent.putExtra("serial", serialno);
        }

        // 把user相關資訊讀出來, 檢查他是否有登入過
        UserInfo loginInfo = dbHelper.getLoginUserInfo();

        String serialNumber = getSerialNumberFromClipBoard();
        // Only an 8-character serial counts, so the empty string returned on any clipboard failure
        // skips the registration extras entirely.
        if(serialNumber.length() == 8)
        {
            if(loginInfo.getUserName() != null && loginInfo.getUserName().length() > 0) //有登入
            {
                // The comparison ignores case. Example: a logged-in user whose clipboard serial
                // matches the stored one in any letter case gets no goRegister extra and goes on
                // to the main page.
                if(!serialNumber.equalsIgnoreCase(dbHelper.getSerialNo())) //序號不同
                {
                    //go directly to register
                    intent.putExtra("goRegister", "true");
                    intent.putExtra("serialNumber", serialNumber);
                }
            }
            else //沒登入
            {
                //go directly to register
                intent.putExtra("goRegister", "true");
                intent.putExtra("serialNumber", serialNumber);
            }
        }

        //use new thread to delay and start next activity
        new Thread(() -> {
            // This runs on its own thread so the sleeps don't block the UI. A stored user name
            // leads to the main page after 500 ms, otherwise the login page follows after 2000 ms.
            // Counting the Handler delay, the splash shows for about 1 s or 2.5 s.
            if (loginInfo.getUserName() != null && loginInfo.getUserName().length() > 0)
            {
                SystemClock.sleep(500);
                intent.setClass(WelcomePage.this, MyMainPage.class);
            }
            else
            {
                SystemClock.sleep(2000);
                intent.setClass(WelcomePage.this, login.class);
            }
            startActivity(intent);
            // Finishing removes the splash from the back stack, so pressing back on the next page
            // does not return here.
            finish();
        }).start();
    }

    private String getSerialNumberFromClipBoard() {
        String result = "";
        ClipboardHelper clipboardHelper = new ClipboardHelper(this);
        // Only a clipboard string matching the app-link host and path prefix from resources is
        // parsed; anything else returns the empty string.
        if(clipboardHelper.supportAppLinksFormat(getString(R.string.app_links_host), getString(R.string.app_links_path_prefix)))
        {
            Uri uri = Uri.parse(clipboardHelper.getClipboardString());
            if(uri != null)
            {
                try
                {
                    String query = uri.getQuery();
                    // The URI query is decrypted and must be JSON with an "SPSN" member. A null
                    // query, failed decryption, bad JSON or a missing key each throw and are
                    // caught here, so the result stays empty.
                    String decryptedStr = CryptoUtil.getInstance().decrypt(query);
                    JSONObject jsonObject = new JSONObject(decryptedStr);
                    result = jsonObject.getString("SPSN");
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
