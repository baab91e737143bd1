/*
 * The start driver (README's start command): the app in its host for a given number of seconds
 * (-Dstart.seconds, default 60), from the manifest's MAIN/LAUNCHER activity, printing each screen.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        AndroidHost host = new AndroidHost(true).launch();
        host.run(Long.getLong("start.seconds", 60) * 1000);
        host.stop();
    }
}
