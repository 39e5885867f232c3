/*
 * Builds and shows alert dialogs that put a message in an inflated common layout with the
 * library's dialog style. The full createDialog does the work. The shorter overloads pass a null
 * title and centered text, and some also leave out the negative button. showMessageDialog creates
 * and shows a dialog in one step and reports failure as false instead of throwing.
 */
package tw.com.meldarix.commonlibrary.provider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tw.com.meldarix.commonlibrary.R;

public class DialogProvider {
    /**
     * 顯示對話盒
     *
     * @param context        內容資訊
     * @param message        那要顯示的訊息
     * @param isCancellable  是否可取消
     * @param buttonText     按鈕 Text
     * @param buttonListener 按下按鈕要執行的程式
     * @return true：成功顯示對話盒，false：顯示失敗
     */
    public static boolean showMessageDialog(Context context, String message, boolean isCancellable, String buttonText, DialogInterface.OnClickListener buttonListener) {
        // Passes a null title and centered text to the full overload.
        return showMessageDialog(context, null, message, true, isCancellable, buttonText, buttonListener);
    }

    public static boolean showMessageDialog(Context context, String title, String message, boolean centeredText, boolean isCancellable, String buttonText, DialogInterface.OnClickListener buttonListener) {
        // Any exception from building or showing the dialog is caught and printed, and false is
        // returned.
        try {
            AlertDialog newDialog = createDialog(context, title, message, centeredText, isCancellable, buttonText, buttonListener, null, null);
            newDialog.show();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static AlertDialog createDialog(Context context, String title, String message, boolean centeredText, boolean isCancellable, String buttonText, DialogInterface.OnClickListener buttonListener, String buttonNegativeText, DialogInterface.OnClickListener buttonNegativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.lib_common_dialog);

        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_common_center_text, null);
        // The message goes into the layout's tvMessage view rather than the builder's own message
        // area.
        TextView messageView = layout.findViewById(R.id.tvMessage);
        messageView.setText(message);
        // Centered text is centered on both axes; otherwise it starts at the leading edge.
        messageView.setGravity(centeredText ? (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL) :  Gravity.START);
        // A null or empty title leaves the dialog without a title, and the same rule drops any
        // button whose text is null or empty, so a dialog can end up with no buttons.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setView(layout);
        if (buttonText != null && !buttonText.isEmpty()) {
            builder.setPositiveButton(buttonText, buttonListener);
        }
        if (buttonNegativeText != null && !buttonNegativeText.isEmpty()) {
            builder.setNegativeButton(buttonNegativeText, buttonNegativeListener);
        }

        AlertDialog dialog = builder.create();
        // The one flag controls both cancelling with the back key and cancelling by a touch
        // outside the dialog.
        dialog.setCancelable(isCancellable);
        dialog.setCanceledOnTouchOutside(isCancellable);
        return dialog;
    }

    public static AlertDialog createDialog(Context context, String message, boolean isCancellable, String buttonText, DialogInterface.OnClickListener buttonListener) {
        return createDialog(context, null, message, true, isCancellable, buttonText, buttonListener, null, null);
    }

    /**
     * Same as the full overload with a null title and centered text, but keeps the negative
     * button.
     */
    public static AlertDialog createDialog(Context context, String message, boolean isCancellable, String buttonText, DialogInterface.OnClickListener buttonListener, String buttonNegativeText, DialogInterface.OnClickListener buttonNegativeListener) {
        return createDialog(context, null, message, true, isCancellable, buttonText, buttonListener, buttonNegativeText, buttonNegativeListener);
    }
}
