// Stand-in server for the app's unreachable HTTP hosts, used by the tests and the start command.
package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Starts the stand-in server before the first test runs, so every HTTP request the app makes in
 * the tests reaches it (surefire registers this listener).
 */
public class StandInListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StandInServer.start();
    }
}
