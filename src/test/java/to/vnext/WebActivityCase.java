package to.vnext;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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

    @Before
    public void startWebActivity() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(WebActivity.class).setup().get();
        webView = activity.findViewById(R.id.WebView);
        client = shadowOf(webView).getWebViewClient();
    }

    protected AlertDialog shownDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected String shownMessage() {
        return shadowOf(shownDialog()).getMessage().toString();
    }

    protected Intent startedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }
}
