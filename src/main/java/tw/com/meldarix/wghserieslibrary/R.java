package tw.com.meldarix.wghserieslibrary;

public final class R {
    private R() {
    }
}
