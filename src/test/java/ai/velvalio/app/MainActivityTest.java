/*
 * Launches MainActivity through PageDriver, checks that the bridge holds a live instance of each
 * plugin MainActivity registers, then destroys the activity.
 */
package ai.velvalio.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsLoaded() {
        PageDriver page = new PageDriver();
        assertNotNull(page.bridge.getPlugin("SmsRetriever").getInstance());
        assertNotNull(page.bridge.getPlugin("PaymentHandler").getInstance());
        page.controller.pause().stop().destroy();
    }
}
