package tw.com.meldarix.commonlibrary.fragment;

/**
 * Puts a registration fragment on screen, optionally on the back stack under addToBackStack.
 */
public interface FragmentControl {

    void changeFragment(BaseFragment fragment, String tag, String addToBackStack);
}
