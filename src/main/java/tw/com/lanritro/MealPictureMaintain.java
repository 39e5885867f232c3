/*
 * Shows one meal picture passed in the launching intent and reports back whether it should be
 * deleted. onCreate decodes the "byteArr" bytes into the shared bitmap and keeps "index" for every
 * reply. Each way out ends the same way: tapping the picture, pressing back or title back, or
 * confirming the title's delete button. Each sends a broadcast carrying that index and "delete"
 * set to "yes" or "no", then finishes. onDestroy frees the bitmap.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class MealPictureMaintain extends MainActivity {

    /**
     * Decoded picture, owned by this activity and recycled in onDestroy, so it must not be used
     * after the activity is destroyed.
     */
    private Bitmap bMap;
    private ImageView viewBitmap;
    /**
     * Position of the picture in the sender's list, echoed in each broadcast so the receiver knows
     * which picture the answer is about; a missing "index" extra reads as 0.
     */
    private int imgIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean isTitleCreated = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.meal_picture_maintain);
        initTitleBarWithBackAndRightBtn(isTitleCreated, getString(R.string.strPictureMaintain), this.getString(R.string.delete));

        // A null Bundle or a null byte array throws here, and the exception text is shown in an
        // alert. Bytes that cannot be decoded give a null bitmap instead, which leaves the view
        // empty.
        try {
            viewBitmap = findViewById(R.id.ivMealPicture);
            Bundle b = getIntent().getExtras();
            imgIndex = b.getInt("index");
            byte[] byteArray = this.getIntent().getByteArrayExtra("byteArr");
            bMap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            viewBitmap.setImageBitmap(bMap);

        } catch (Exception e) {
            AlertDialog.Builder AlertExit = new AlertDialog.Builder(this);
            AlertExit.setMessage(e.toString());
            AlertExit.show();
        }

        // Tapping the picture closes it without deleting, so the reply says "no".
        viewBitmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("WowGoHealth_IMAGE_DELETE_NOTIFICATION");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra("delete", "no");
                intentBroadcast.putExtra("index", imgIndex);
                sendBroadcast(intentBroadcast);
                finish();
            }
        });
    }

    /**
     * The title's right-hand button is the delete button. It only asks for confirmation; the
     * broadcast is sent from the dialog.
     */
    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        showDialogButtonClick();
    }

    private void showDialogButtonClick() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View parentContainer = inflater.inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = parentContainer.findViewById(R.id.tvMessage);

        tvMessage.setText(R.string.delete_picture_confirm);

        final DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intentBroadcast = new Intent();
                intentBroadcast.setAction("WowGoHealth_IMAGE_DELETE_NOTIFICATION");
                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentBroadcast.putExtra("delete", "yes");
                intentBroadcast.putExtra("index", imgIndex);
                sendBroadcast(intentBroadcast);
                finish();
            }
        };

        // Build alert dialog
        AlertDialog.Builder AlertExit = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through its buttons. Cancel has no listener
        // and just dismisses, leaving the picture and sending nothing.
        AlertExit.setCustomTitle(parentContainer)
                .setCancelable(false)
                .setPositiveButton(R.string.delete,
                        btnListener)
                .setNegativeButton(R.string.strCancel, null);

        // Show the Dialog
        AlertDialog dialog = AlertExit.create();
        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bMap != null) {
            bMap.recycle();
        }
        bMap = null;
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("WowGoHealth_IMAGE_DELETE_NOTIFICATION");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Restricted to this app's package, so only receivers inside the app get the
        // back-navigation reply.
        intentBroadcast.setPackage(MealPictureMaintain.this.getPackageName());
        intentBroadcast.putExtra("delete", "no");
        intentBroadcast.putExtra("index", imgIndex);
        sendBroadcast(intentBroadcast);
        finish();
    }
}
