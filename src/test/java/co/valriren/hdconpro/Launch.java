package co.valriren.hdconpro;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The host's part: starts MainActivity through its lifecycle and prints what it then shows.
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.await(Robolectric.buildActivity(MainActivity.class).setup().get());
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.textView1)).getText());
        System.out.println("finishing: " + activity.isFinishing());
    }
}
