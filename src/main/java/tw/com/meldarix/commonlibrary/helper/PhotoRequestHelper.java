/*
 * Gets an image from the content picker or the camera, then crops it to a square with uCrop,
 * reporting each stage through one OnResult listener. Camera and crop output files are created in
 * one subdirectory of the app's internal files directory. The camera URI is kept in a field
 * between the launch and its callback. A URI from onImageResponse can be passed to
 * requestCropImage, whose output comes back through onCropResponse. A cancelled or failed crop
 * deletes the whole image directory. The launchers are registered in the constructor, so the
 * helper must be built before the activity is started.
 */
package tw.com.meldarix.commonlibrary.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class PhotoRequestHelper {

    @SuppressWarnings("unused")
    public interface OnResult {
        /**
         * Called with the picked content URI or the camera output URI, never with null.
         */
        void onImageResponse(Uri uri);
        void onCropResponse(Uri uri);
    }

    /**
     * Resolved under getFilesDir(); camera and crop files share this directory, and
     * deleteImageFile removes all of them together.
     */
    private static final String imagePath = "/Pictures/WGH";
    private static final String TYPE_CAMERA = "Camera";
    private static final String TYPE_CROP = "Crop";

    private final ComponentActivity activity;
    /**
     * Passed to FileProvider.getUriForFile, so it must match a provider declared in the app's
     * manifest that covers this directory.
     */
    private final String authority;

    private final ActivityResultLauncher<String> mGetContent;
    private final ActivityResultLauncher<Uri> mCamera;
    private final ActivityResultLauncher<Intent> mCropImage;

    /**
     * Written by requestCamera just before the launch and read by the TakePicture callback.
     */
    private Uri uriCamera;



    public PhotoRequestHelper(ComponentActivity activity, String authority, OnResult onResult) {
        this.activity = activity;
        this.authority = authority;

        mGetContent = activity.registerForActivityResult(new ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri result) {
                // The picker gives null when the user backs out, and then nothing is reported.
                if(result != null && onResult != null) {
                    onResult.onImageResponse(result);
                }
            }
        });

        mCamera = activity.registerForActivityResult(new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                // TakePicture yields true only when the camera saved an image to uriCamera.
                if(result && onResult != null) {
                    onResult.onImageResponse(uriCamera);
                }
            }
        });

        mCropImage = activity.registerForActivityResult(new CropPicture(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri result) {
                // A null result means the crop was cancelled or failed, and every file in the
                // image directory is deleted, including an earlier camera photo.
                if(result == null) {
                    deleteImageFile();
                }else if(onResult != null) {
                    onResult.onCropResponse(result);
                }
            }
        });
    }

    public void requestImageFile() {
        mGetContent.launch("image/*");
    }

    public void requestCamera() {
        // Each call makes a new file name from the current time in milliseconds, so earlier
        // captures are not overwritten.
        uriCamera = createImageUri(TYPE_CAMERA);
        mCamera.launch(uriCamera);
    }

    public void requestCropImage(Uri imageOriginUri, int toolbarColor) {
        Uri imageCropUri = createImageUri(TYPE_CROP);
        // The output is a 1:1 crop scaled to at most 768 by 768 pixels; toolbarColor is a colour
        // value, not a resource id.
        UCrop uCrop = UCrop.of(imageOriginUri, imageCropUri);
        uCrop.withAspectRatio(1,1);
        uCrop.withMaxResultSize(768, 768);
        uCrop.withOptions(getCropOptions(toolbarColor));
        Intent intent = uCrop.getIntent(activity);
        mCropImage.launch(intent);
    }

    private UCrop.Options getCropOptions(int toolbarColor) {
        UCrop.Options options = new UCrop.Options();
        // Quality 100 is uCrop's own compression setting, and turning off free-style cropping
        // keeps the fixed aspect ratio.
        options.setCompressionQuality(100);
        options.setHideBottomControls(false);
        options.setFreeStyleCropEnabled(false);
        options.setStatusBarColor(activity.getResources().getColor(android.R.color.black));
        options.setToolbarColor(toolbarColor);
        options.setToolbarTitle("");
        return options;
    }


    private Uri createImageUri(@NonNull String type) {
        // Example name: IMG_Camera_ followed by the milliseconds and .jpg.
        String imageFileName = "IMG_" + type + "_" + System.currentTimeMillis() + ".jpg";
        File imageDir = new File(activity.getFilesDir(), imagePath);
        if(!imageDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            imageDir.mkdirs();
        }
        File file = new File(imageDir, imageFileName);
        // The crop output stays a file URI handed to uCrop. Camera URIs on API 23 and above go
        // through FileProvider with the given authority so the camera app can write to them.
        if(TYPE_CROP.equals(type)) {
            return Uri.fromFile(file);
        }else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return Uri.fromFile(file);
            }else {
                return FileProvider.getUriForFile(activity, authority, file);
            }
        }
    }

    /**
     * Deletes each direct entry of the image directory, then the directory itself; a missing
     * directory does nothing, and createImageUri recreates it on next use.
     */
    public void deleteImageFile() {
        File dir = new File(activity.getFilesDir(), imagePath);
        if(dir.isDirectory()) {
            String[] children = dir.list();
            if(children != null) {
                for (String child : children) {
                    //noinspection ResultOfMethodCallIgnored
                    new File(dir, child).delete();
                }
            }
            //noinspection ResultOfMethodCallIgnored
            dir.delete();
        }
    }

    /**
     * quantity is passed to Bitmap.compress as JPEG quality, 0 to 100. The decoded bitmap is
     * recycled after compressing, and null is returned when decoding fails or any exception
     * occurs.
     */
    public byte[] getImageByteArrayFromUri(Uri imageUri, int quantity) {
        try {
            Bitmap bitmap = getImageBitmapFromUri(imageUri);
            if (bitmap != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quantity, out);
                byte[] byteArray = out.toByteArray();
                out.close();
                bitmap.recycle();
                return byteArray;
            }
        } catch (Exception exception) {
            //noinspection CallToPrintStackTrace
            exception.printStackTrace();
        }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public Bitmap getImageBitmapFromUri(Uri imageUri) {
        try {
            // Any failure, such as an unreadable URI, is printed and turned into a null result.
            return MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
        } catch (Exception e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes the prepared uCrop intent through unchanged; parseResult gives null unless the result
     * is RESULT_OK with data, and otherwise gives uCrop's output URI.
     */
    private static class CropPicture extends ActivityResultContract<Intent, Uri> {
        @Override
        public Intent createIntent(@NonNull Context context, Intent input) {
            return input;
        }

        @Override
        public Uri parseResult(int resultCode, @Nullable Intent intent) {
            if (resultCode != Activity.RESULT_OK || intent == null) {
                return null;
            }
            return UCrop.getOutput(intent);
        }
    }
}
