package co.valriren.hdconpro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host's part: starts MainActivity through its lifecycle and prints what it shows once the check is done.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // setup() runs create, start and resume; await then polls for up to 10 s, so the verdict
        // is printed, not the initial status.
        MainActivity activity = MainActivityTest.await(Robolectric.buildActivity(MainActivity.class).setup().get());
        System.out.println("status: " + MainActivityTest.status(activity));
        System.out.println("finishing: " + activity.isFinishing());
    }
}
