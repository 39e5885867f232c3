/*
 * Shows one stored message, looked up by the server id passed in the intent, and marks it read in
 * the local database as soon as the screen opens. The title bar's right button asks for
 * confirmation, marks the message deleted in the database and closes the screen. The list screen
 * reloads from the database when it resumes.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class ProgramMessageDetailActivity extends MainActivity {

    private int serverId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_program_message_detail);
        initTitleBarWithBackAndRightBtn(customTitle, getString(R.string.program_message_content), getString(R.string.delete));
        TextView content = (TextView) findViewById(R.id.tvMessageContent);
        // ScrollingMovementMethod lets the TextView scroll long content by itself.
        content.setMovementMethod(new ScrollingMovementMethod());

        Intent it = getIntent();
        if (it != null) {
            // -1 is used when the extra is missing and is passed unchanged to the database calls
            // below.
            serverId = it.getIntExtra("serverId", -1);
        }
        else {
            serverId = -1;
        }

        String msgContent = dbHelper.getMsgContentByMsgId(serverId);
        content.setText(msgContent);
        dbHelper.updateRead(serverId);

    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.program_message_delete_confirm);
        builder.setNegativeButton(R.string.strCancel, null);
        builder.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dbHelper.updateMsgStatusByServerId(serverId);

                // Finishing returns to the previous screen; this screen makes no server call.
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

}
