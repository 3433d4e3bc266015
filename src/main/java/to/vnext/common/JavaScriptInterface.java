/*
 * Lets scripts in a WebView page show toasts, open a confirm dialog and switch a loading
 * indicator, through the methods marked @JavascriptInterface. Dialog button presses are sent back
 * into the page by jsSend, which loads a "javascript:" URL into the activity's WebView. The stored
 * Context is cast to Activity or FragmentActivity, so it must be an activity whose layout holds
 * the WebView and progress_bar views. The static helpers can also be called from native code with
 * any such activity.
 */
package to.vnext.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import to.vnext.R;

public class JavaScriptInterface {

    /**
     * Kept for the object's whole life and cast to Activity or FragmentActivity by the bridge
     * methods.
     */
    private Context mContext;

    public JavaScriptInterface(Context c) {
        mContext = c;
    }

    @JavascriptInterface
    public void makeToast(String message, boolean lengthLong) {
        // lengthLong true picks LENGTH_LONG, false picks LENGTH_SHORT.
        Toast.makeText(mContext, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public void makeDialog(String title, String message, String submit_btn, String submit_action, String cancel_btn, String cancel_action) {
        SimpleDialog simpleDialog = new SimpleDialog();
        simpleDialog.Title(title);
        simpleDialog.Message(message);
        // A null label falls back to "Ok".
        simpleDialog.Submit(submit_btn != null ? submit_btn : "Ok");

        // A cancel button appears when either a label or an action is given, so cancel_action
        // "close()" with a null label shows "Abbrechen".
        if (cancel_btn != null || cancel_action != null)
            simpleDialog.Cancel(cancel_btn != null ? cancel_btn : "Abbrechen");

        simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With a null action the button only closes the dialog.
                if (submit_action != null) {
                    JavaScriptInterface.jsSend(mContext, submit_action);
                }
            }
        });

        // SimpleDialog adds its negative button only when a listener is set, so this must use the
        // same condition as the label above.
        if (cancel_btn != null || cancel_action != null)
            simpleDialog.onCancel(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (cancel_action != null) {
                        JavaScriptInterface.jsSend(mContext, cancel_action);
                    }
                }
            });

        // Needs the context to be a FragmentActivity to reach its fragment manager.
        simpleDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "show");
    }

    @JavascriptInterface
    public void setLoading(boolean loading) {
        // The bridge runs on its own thread; views change only on the UI thread
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs the static helper on the UI thread.
                JavaScriptInterface.setLoading(mContext, loading);
            }
        });
    }

    public static void jsSend(Context mContext, String action) {
        // Finds the WebView by id in the activity's current layout.
        final WebView mWebView = ((Activity) mContext).findViewById(R.id.WebView);
        Log.e("DEBUG", "Sendung js command: " + action);
        // The action runs as script in the loaded page, so "refresh()" becomes
        // "javascript:refresh()".
        mWebView.loadUrl("javascript:" + action);
    }

    public static void setLoading(Context mContext, boolean isLoading) {
        Log.e("DEBUG", "JavaScript change loading(" + (isLoading ? "SHOW" : "HIDE") + ")");
        // The progress_bar view may be either a ProgressBar or a FrameLayout depending on the layout
        try {
            // Assigning the found view to the wrong type throws ClassCastException, and a missing
            // view causes a NullPointerException; both are swallowed.
            ProgressBar progressBar = ((Activity) mContext).findViewById(R.id.progress_bar);
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {

        }
        // Runs whatever the first attempt did, so the branch matching the view's real type is the
        // one that takes effect.
        try {
            FrameLayout progressBar = ((Activity) mContext).findViewById(R.id.progress_bar);
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        } catch (Exception ex) {

        }
    }
}
