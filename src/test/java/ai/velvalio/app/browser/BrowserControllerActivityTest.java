/*
 * Checks that creating BrowserControllerActivity calls the static listener exactly once, passing
 * the new activity itself.
 */
package ai.velvalio.app.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserControllerActivityTest {

    @Test
    public void tellsItsListenerOnceWhenReady() {
        List<BrowserControllerActivity> ready = new ArrayList<>();
        BrowserControllerActivity.listener = ready::add;
        BrowserControllerActivity activity = Robolectric.buildActivity(BrowserControllerActivity.class).setup().get();
        // The listener is static, so it is cleared before the asserts; a failing assert then
        // cannot leave it set for later tests.
        BrowserControllerActivity.listener = null;
        assertEquals(1, ready.size());
        assertSame(activity, ready.get(0));
    }
}
