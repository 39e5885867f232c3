package tw.com.meldarix.commonlibrary.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

/**
 * Reads and clears the text on the clipboard, e.g. an app link copied before the app was
 * installed.
 */
public class ClipboardHelper {

    private final Context context;
    private final ClipboardManager clipboardManager;

    public ClipboardHelper(Context context) {
        this.context = context;
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * The text of the clipboard's first item, or "" when there is none.
     */
    public String getClipboardString() {
        if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) {
            return "";
        }
        ClipData clipData = clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0) {
            return "";
        }
        CharSequence text = clipData.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * True when the clipboard holds an http(s) link to host whose path starts with pathPrefix.
     */
    public boolean supportAppLinksFormat(String host, String pathPrefix) {
        Uri uri = Uri.parse(getClipboardString().trim());
        String scheme = uri.getScheme();
        String path = uri.getPath();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host.equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith(pathPrefix);
    }

    public void clearClipboard() {
        if (clipboardManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboardManager.clearPrimaryClip();
        } else {
            clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }
}
