/*
 * A stand-in for the WebView engine under Robolectric: Robolectric's own ShadowWebView (loadUrl,
 * clients, download listener), plus the postUrl it lacks. postUrl does what the engine does with a
 * form: it records the address and the body, sends them to the server, keeps the cookies the answer
 * sets (CookieManager, where the app reads them for downloads) and counts the page the answer
 * redirects to as the one loaded. Nothing is rendered. Scelta: the engine's reading of the file
 * chooser's result (FileChooserParams.parseResult). Both registered in
 * src/test/resources/robolectric.properties (shadows=).
 */
package it.lanlelia.crm.stubs;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static java.nio.charset.StandardCharsets.UTF_8;

@Implements(WebView.class)
public class WebViewFinta extends ShadowWebView {
    private String urlPost;
    private byte[] corpoPost;

    @Implementation
    protected void postUrl(String url, byte[] corpo) {
        urlPost = url;
        corpoPost = corpo.clone();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(corpo); }
            c.getResponseCode();
            for (int i = 1; c.getHeaderFieldKey(i) != null; i++) {
                if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie")) CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
            }
            String dove = c.getHeaderField("Location");
            c.disconnect();
            loadUrl(dove != null ? dove : url);
        } catch (IOException e) {
            // as a page that did not load: nothing more happens
        }
    }

    /** The address of the last postUrl, or null. */
    public String urlPost() { return urlPost; }

    /** The body of the last postUrl as text, or null. */
    public String corpoPost() { return corpoPost == null ? null : new String(corpoPost, UTF_8); }

    /** The file chooser's result as the engine reads it: the chosen documents, or null. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class Scelta {
        @Implementation
        protected static Uri[] parseResult(int esito, Intent dati) {
            if (esito != android.app.Activity.RESULT_OK || dati == null) return null;
            if (dati.getClipData() == null) return dati.getData() == null ? null : new Uri[] {dati.getData()};
            Uri[] uri = new Uri[dati.getClipData().getItemCount()];
            for (int i = 0; i < uri.length; i++) uri[i] = dati.getClipData().getItemAt(i).getUri();
            return uri;
        }
    }
}
