/*
 * Sets an avatar ImageView from a picture stored under a user name, or shows a default drawable
 * resource when there is none. run() posts all of its work to a Handler on the main looper, so it
 * may be called from any thread. The database read, the bitmap decode and the view update all then
 * run on the main thread.
 */
package com.zendarel.utility;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.zendarel.entity.CommonFunction;

import tw.com.meldarix.wghserieslibrary.database.DatabaseHelper;

public class AvatarImageRunnable implements Runnable {
    private final Handler ivHandler = new Handler(Looper.getMainLooper());
    private final DatabaseHelper dbHelper;
    private final CommonFunction commonFunction;
    private final ImageView ivAvatar;
    private final int defaultImgResId;
    private final String userName;

    public AvatarImageRunnable(DatabaseHelper helper, CommonFunction commonFunction, ImageView ivAvatar, int defaultImgResId, String userName) {
        this.dbHelper = helper;
        this.commonFunction = commonFunction;
        this.ivAvatar = ivAvatar;
        this.defaultImgResId = defaultImgResId;
        this.userName = userName;
    }

    @Override
    public void run() {
        ivHandler.post(() -> {
            if (userName == null || userName.length() <= 0) {
                ivAvatar.setImageResource(defaultImgResId);
            } else {
                byte[] pictureByte = dbHelper.getPictureByUserName(userName);

                // A null or zero-length byte array means there is no stored picture. The default
                // resource is then shown, the same as for a null or empty user name.
                if (pictureByte != null && pictureByte.length > 0) {
                    Bitmap bp = commonFunction.decodeFile(pictureByte, 70);
                    ivAvatar.setImageBitmap(bp);
                } else {
                    ivAvatar.setImageResource(defaultImgResId);
                }
            }
        });
    }
}
