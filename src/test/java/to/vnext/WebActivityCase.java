/*
 * Base for WebActivity tests, giving each test the activity, its WebView and its WebViewClient.
 * serve starts a local HttpServer that records the last User-Agent it received, and stopServer
 * shuts it after each test. The helpers idle the main looper before reading the latest dialog or
 * started intent, so work posted there has run.
 */
package to.vnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts WebActivity as the app does, with its AsyncTasks run in place, and reads what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class WebActivityCase {

    protected WebActivity activity;
    protected WebView webView;
    protected WebViewClient client;
    protected HttpServer server;
    protected String userAgent;

    @Before
    public void startWebActivity() {
        // Must come before the activity is built, because setup starts WebsiteDataWorker, and
        // WebsiteDataWorkerTest relies on it completing synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = activity.findViewById(R.id.WebView);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Serves body at path on localhost:port (0: any free port) until the test ends. */
    protected void serve(int port, String path, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(path, exchange -> {
            // Keeps the agent of the latest request so tests can compare it afterwards.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length comes from the UTF-8 bytes rather than the string, so non-ASCII bodies
            // are sent in full.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops at once, freeing fixed ports such as 8080 for the next test.
            server.stop(0);
        }
    }

    protected AlertDialog shownDialog() {
        // Idles first so dialogs posted to the main looper exist; returns null if none has been
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets the button handler's follow-up work run before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String shownMessage() {
        return shadowOf(shownDialog()).getMessage().toString();
    }

    protected Intent startedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes and returns the next started intent not yet read, or null when none
        // remain.
        return shadowOf(activity).getNextStartedActivity();
    }
}
