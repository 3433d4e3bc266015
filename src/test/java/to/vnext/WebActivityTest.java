/*
 * Tests WebActivity's behaviour. The progress bar shows a splash on the first load, a spinner
 * afterwards, and hides at 100. Back moves through history, but when it would land on the login
 * page it reloads and needs a second press to leave. A page unfinished after five seconds raises a
 * Timeout dialog, and load errors offer going back or reloading the API URL. Links stay in the
 * WebView, open another app, or download the update APK. The "app" bridge shows toasts, dialogs
 * and loading, and a URL extra replaces the start page.
 */
package to.vnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import to.vnext.common.JavaScriptInterface;

public class WebActivityTest extends WebActivityCase {

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void progressShowsSplashFirstThenSpinnerAndHidesAtHundred() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // 40 is any value below 100; what matters is whether a load has already completed.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar_splash));
        assertEquals(View.GONE, visibility(R.id.progress_bar_spinner));
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, visibility(R.id.progress_bar));
        // After the first 100, a new load shows the spinner instead of the splash, so the splash
        // marks only the first load.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.GONE, visibility(R.id.progress_bar_splash));
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar_spinner));
    }

    @Test
    public void backGoesBackInHistory() {
        // Two entries let the WebView go back once.
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/list");
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/film");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void backFromLoginOrApiUrlReloadsThenSecondPressLeaves() {
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/Login");
        shadowOf(webView).pushEntryToHistory("http://localhost:8080/film");
        activity.onBackPressed();
        // Going back would land on the Login entry, so the page reloads instead of calling goBack,
        // and a toast asks for a second press.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertTrue(ShadowToast.showedToast("Erneut drücken, um diese App zu beenden"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unfinishedPageShowsTimeoutAfterFiveSeconds() {
        client.onPageStarted(webView, "http://localhost:8080/fast", null);
        client.onPageFinished(webView, "http://localhost:8080/fast");
        // A load finished within five seconds cancels the timer, so no dialog appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shownDialog());
        client.onPageStarted(webView, "http://localhost:8080/slow", null);
        // Without onPageFinished, the five-second timer fires and shows the Timeout dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Timeout", shadowOf(shownDialog()).getTitle());
    }

    @Test
    public void errorDialogGoesBackOrLoadsApiUrl() {
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(webView, -2, "offline", "http://localhost:8080/film");
        client.shouldOverrideUrlLoading(webView, "http://localhost:8080/other");
        // With no history, the positive button loads the API URL.
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());

        // Once back navigation is possible, the same button calls goBack instead.
        shadowOf(webView).setCanGoBack(true);
        client.onReceivedError(webView, -2, "offline", "http://localhost:8080/film");
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void linksLoadInWebViewAndUpdateLinkLoadsApiUrl() {
        // Same-host links return false, and the WebView is told to load them.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/film/1"));
        assertEquals("http://localhost:8080/film/1", shadowOf(webView).getLastLoadedUrl());
        // The json/update link itself is not loaded; the API root is loaded in its place.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/json/update"));
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        // Foreign hosts go to another app through an intent, and the WebView stays on its current
        // page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://example.org/", startedActivity().getDataString());
    }

    @Test
    public void apkLinkDownloadsUpdateAndDeletesForeignFile() throws Exception {
        // An .apk link starts one DownloadManager request titled Update, saving to
        // VnexT_WebApp.apk in the public Downloads folder.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://localhost:8080/app.apk"));
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "VnexT_WebApp.apk");
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("Update", shadowOf(request).getTitle());
        assertEquals("file://" + file.getPath(), shadowOf(request).getDestination().toString());

        // A file is placed where the download would land, so the test can see which completion
        // broadcast removes it.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A completion for id 1 leaves the file in place; the one for id 0 below deletes it, and
        // neither finishes the activity.
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bridgeShowsToastDialogAndLoading() {
        // The object registered under "app" is what page scripts call.
        JavaScriptInterface app = (JavaScriptInterface) shadowOf(webView).getJavascriptInterface("app");
        app.makeToast("Gespeichert", true);
        assertTrue(ShadowToast.showedToast("Gespeichert"));

        // A null positive text falls back to Ok, and with no negative text or action the negative
        // button is hidden; the positive action runs as a javascript: URL.
        app.makeDialog("Frage", "Wirklich?", null, "save()", null, null);
        AlertDialog dialog = shownDialog();
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("javascript:save()", shadowOf(webView).getLastLoadedUrl());

        // A null negative text with an undo() action yields an Abbrechen button that runs the
        // action.
        app.makeDialog("Frage", "Wirklich?", "Ja", null, null, "undo()");
        dialog = shownDialog();
        assertEquals("Abbrechen", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("javascript:undo()", shadowOf(webView).getLastLoadedUrl());

        // setLoading toggles the same progress bar that page loads use.
        app.setLoading(true);
        assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
        app.setLoading(false);
        assertEquals(View.GONE, visibility(R.id.progress_bar));
    }

    @Test
    public void urlExtraLoadsThatUrlAndStays() {
        // A URL extra, like the ones preview programs carry, replaces the start page and does not
        // finish the activity.
        Intent intent = new Intent().putExtra("URL", "http://localhost:8080/film/7");
        WebActivity other = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("http://localhost:8080/film/7", shadowOf((android.webkit.WebView) other.findViewById(R.id.WebView)).getLastLoadedUrl());
        assertFalse(other.isFinishing());
    }
}
