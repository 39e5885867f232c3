package tw.com.lanritro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start: MainApplication, then WelcomePage, which after its delay opens login, or the main
 * page for a stored user. The README's start command runs {@link #start()}, which prints the screen
 * it reaches.
 */
public class StartTest extends AppTest {

    @Test
    public void start() {
        Activity welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
        waitUntil(() -> shadowOfNext(welcome));
        Activity reached = next(welcome);
        System.out.println("reached: " + reached.getClass().getName());
        System.out.println("shows: " + texts(reached));
        assertEquals(login.class, reached.getClass());
    }

    @Test
    public void storedUserReachesMainPageWithTiles() {
        account("starter", "pass1234");
        storeLoggedInUser("starter", "pass1234");
        Activity welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
        waitUntil(() -> shadowOfNext(welcome));
        Activity reached = next(welcome);
        assertEquals(MyMainPage.class, reached.getClass());
        assertTrue(texts(reached).toString(), texts(reached).size() > 3);
    }

    private static boolean shadowOfNext(Activity from) {
        return org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null;
    }
}
