/*
 * Removes a leftover Vaadin window and the iframes inside the overlay container from the client
 * page by sending JavaScript through the UI's page, and only for Edge, IE and Safari clients. Each
 * script wraps its work in try/catch and logs to the browser console, so a page without those
 * elements just logs an error on the client.
 */
package kafka.controlcenter;

import com.vaadin.server.Page;
import com.vaadin.server.WebBrowser;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.UI;

import org.jetbrains.annotations.Nullable;

/**
 * Removes leftover popup windows and overlay iframes in Edge, IE and Safari.
 */
public class BrowserOverlayCleaner {

    public static void removeOverlays(final @Nullable UI ui) {
        // A null UI means there is no page to reach, so the call does nothing.
        if (ui == null) {
            return;
        }
        final Page page = ui.getPage();
        final WebBrowser webBrowser = page.getWebBrowser();
        if (webBrowser.isEdge() || webBrowser.isIE() || webBrowser.isSafari()) {
            final JavaScript javaScript = page.getJavaScript();
            // Removes only the first element with class 'v-window'. When there is none, indexing
            // gives undefined, and the thrown TypeError is caught in the browser.
            javaScript.execute("try{" +
                    "var popup = document.getElementsByClassName('v-window')[0];" +
                    " popup.parentElement.removeChild(popup);" +
                    "} catch (e) {console.log(e);}");
            // getElementsByTagName returns a live collection that shrinks as children are removed.
            // Walking it from the last index down to 0 keeps every remaining index valid, so no
            // iframe is skipped.
            javaScript.execute("try{" +
                    "var container = document.getElementsByClassName('v-overlay-container')[0];" +
                    " var iframeChildren = container.getElementsByTagName('iframe');" +
                    " if(iframeChildren){" +
                    "for(var i = iframeChildren.length - 1; i >= 0; i--){" +
                    "container.removeChild(iframeChildren[i]);" +
                    "}" +
                    "}" +
                    "} catch (e) {console.log(e);}");
            // Sends the same iframe-removal script again. If the first pass left no iframes, its
            // loop runs zero times.
            javaScript.execute("try{" +
                    "var container = document.getElementsByClassName('v-overlay-container')[0];" +
                    " var iframeChildren = container.getElementsByTagName('iframe');" +
                    " if(iframeChildren){" +
                    "for(var i = iframeChildren.length - 1; i >= 0; i--){" +
                    "container.removeChild(iframeChildren[i]);" +
                    "}" +
                    "}" +
                    "} catch (e) {console.log(e);}");
        }
    }
}
