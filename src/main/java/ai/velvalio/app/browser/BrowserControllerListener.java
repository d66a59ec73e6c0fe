/*
 * Declares one callback that receives a ready BrowserControllerActivity.
 */
package ai.velvalio.app.browser;

interface BrowserControllerListener {

    void onControllerReady(BrowserControllerActivity controller);

}
