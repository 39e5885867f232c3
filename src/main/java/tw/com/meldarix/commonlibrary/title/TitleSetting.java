package tw.com.meldarix.commonlibrary.title;

import android.view.View;

/**
 * The title bar of the registration screens: the title text and the back button.
 */
public interface TitleSetting {

    void setTitle(String title);

    void onBackClick(View view);

    void hideBackButton();

    void showBackButton(int icon, String text);
}
