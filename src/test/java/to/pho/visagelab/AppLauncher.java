package to.pho.visagelab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric: starts the stand-in server, opens the launcher activity, prints the texts it
 * shows and saves a picture of it as target/main-screen.png. Not part of the test run; the README
 * gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // The server setting must be in place before the activity loads ApiConfig, which reads it
        // only once.
        System.out.println("Processing server stand-in at " + Backend.start());
        // setup() runs create, start and resume, so the screen is laid out before its texts and
        // picture are taken.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity shows: " + Screens.visibleTexts(activity));
        System.out.println("Screen saved to " + Screens.savePng(activity, "main-screen"));
    }
}
