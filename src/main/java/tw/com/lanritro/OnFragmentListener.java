package tw.com.lanritro;

/**
 * Implemented by the activity that hosts the online-advice fragments, so they can reach its title
 * button and ask it to reload the service-provider data.
 */
public interface OnFragmentListener {
    void onTitleBtnVisible(boolean isVisible);

    void onLoadSPData();
}
