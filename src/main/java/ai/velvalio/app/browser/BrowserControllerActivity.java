package ai.velvalio.app.browser;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that browser commands are sent to; once created it tells the listener set by its opener
 * that it is ready.
 */
public class BrowserControllerActivity extends Activity {

    /**
     * Static so the opener can set it before starting this activity; when it is null, no one is
     * told.
     */
    static BrowserControllerListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (listener != null) {
            listener.onControllerReady(this);
        }
    }

}
