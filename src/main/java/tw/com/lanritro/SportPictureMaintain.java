/*
 * Shows one sport picture passed in as encoded image bytes, and closes when the picture is tapped.
 * The title bar's right button asks for confirmation, then broadcasts a delete request carrying
 * the picture's index and finishes. The decoded bitmap is recycled when the screen is destroyed.
 */
package tw.com.lanritro;

import android.annotation.SuppressLint;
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

public class SportPictureMaintain extends MainActivity {

    private ImageView viewBitmap;
    /**
     * Decoded here and recycled in onDestroy.
     */
    private Bitmap bMap;
    private int imgIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isHasTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.sport_picture_maintain);
        // Custom Toolbar
        initTitleBarWithBackAndRightBtn(isHasTitle, getString(R.string.strPictureMaintain), getString(R.string.delete));

        try {
            // The index defaults to -1 when the starter passes none, and it is sent back unchanged
            // in the delete broadcast.
            imgIndex = getIntent().getIntExtra("index", -1);
            byte[] byteArr = getIntent().getByteArrayExtra("byteArr");
            // With no byte array, or data that BitmapFactory cannot decode, bMap stays null and
            // the image view shows nothing.
            if (byteArr != null)
                bMap = BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);
            viewBitmap = findViewById(R.id.ivSportPicture);
            viewBitmap.setImageBitmap(bMap);

        } catch (Exception e) {
            // Any failure during setup is shown to the user as a dialog with the exception text.
            AlertDialog.Builder builder = new AlertDialog.Builder(SportPictureMaintain.this);
            builder.setMessage(e.toString());
            builder.show();
        }

        // Tapping the picture closes the screen without deleting anything.
        viewBitmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        // The right title button, labeled delete, opens the confirmation dialog.
        super.onClickTitleBarButton(v);
        showDialogButtonClick();
    }

    private void showDialogButtonClick() {
        // Set dialog title
        LayoutInflater inflater = LayoutInflater.from(SportPictureMaintain.this);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.center_text_dialog, null);
        TextView tvMessage = dialogView.findViewById(R.id.tvMessage);
        tvMessage.setText(R.string.delete_picture_confirm);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SportPictureMaintain.this);
        // The dialog is not cancelable, so only the two buttons close it; Cancel has no listener
        // and just dismisses.
        dialogBuilder.setCustomTitle(dialogView).
                setCancelable(false).setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // 刪除圖片
                Intent oIntent = new Intent();
                // Deletion happens through this broadcast: whatever receives the action gets the
                // picture's index, and this screen then closes.
                oIntent.setAction("WowGoHealth_IMAGE_DELETE_NOTIFICATION");
                oIntent.addCategory(Intent.CATEGORY_DEFAULT);
                oIntent.putExtra("index", imgIndex);
                sendBroadcast(oIntent);

                finish();
            }
        }).setNegativeButton(R.string.strCancel, null);
        dialogBuilder.create().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory at once, and clearing the field keeps the
        // recycled bitmap from being used again.
        if (bMap != null) {
            bMap.recycle();
        }
        bMap = null;

    }
}
