package to.vnext;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;

import to.vnext.common.AppUtil;
import to.vnext.common.JavaScriptInterface;
import to.vnext.common.SimpleDialog;
import to.vnext.common.WebsiteDataWorker;

public class WebActivity extends AppCompatActivity {

    private WebView mWebView;
    private FrameLayout progressBar;
    private Toast toast;
    /**
     * True only while the first load is in progress; showLoadingAnimation reads it to pick the
     * splash over the spinner, and hideLoadingAnimation clears it.
     */
    private boolean showSplashscreen = false;
    /**
     * Stays true until any page first reports progress 100; after that no load turns the splash
     * back on.
     */
    private boolean firstLoad = true;

    /**
     * Time in milliseconds of the last exit prompt; starting at 0 means the first press that
     * reaches the exit check always prompts.
     */
    private long BackPressTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        progressBar = findViewById(R.id.progress_bar);

        final String TMP_URL = getIntent().getStringExtra("URL");

        mWebView = findViewById(R.id.WebView);
        // Every request carries the AppUtil.getAgent string, built from a hashed device id and a
        // hash of the app name, version and key.
        mWebView.getSettings().setUserAgentString(AppUtil.getAgent(this));
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Page scripts reach this object through the global name app.
        mWebView.addJavascriptInterface(new JavaScriptInterface(this), "app");
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Example: the first load reports 10, so showSplashscreen turns true and the splash
            // shows; at 100 firstLoad drops and the overlay hides; a later load at 30 finds
            // firstLoad false, so the spinner shows.
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if(progress == 100) {
                    firstLoad = false;
                    hideLoadingAnimation();
                } else {
                    if(firstLoad) { showSplashscreen = true; }
                    showLoadingAnimation();
                }
            }});
        mWebView.setWebViewClient(new MyWebViewClient());
        if(TMP_URL!=null) {
            mWebView.loadUrl(TMP_URL);
        } else {
        mWebView.loadUrl(getString(R.string.api_url));
        }
        WebsiteDataWorker worker = new WebsiteDataWorker(this);
        worker.execute();
    }

    @Override
    public void onBackPressed() {
        // Goes back only when the previous history entry contains no "login" in any case and is
        // not exactly the api_url string; otherwise the press falls through to the exit check.
        if(mWebView.canGoBack()) {
        String historyUrl = "";
        WebBackForwardList mWebBackForwardList = mWebView.copyBackForwardList();
        if (mWebBackForwardList.getCurrentIndex() > 0)
            historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
            if(!historyUrl.toLowerCase().contains("login") && !historyUrl.equals(getString(R.string.api_url))) {
                mWebView.goBack();
                return;
            }
        }
        // Example: a press at 10000 ms with BackPressTime 0 passes since 0 < 8000, reloads,
        // prompts and stores 10000; a press at 11500 fails since 10000 < 9500 is false, so it
        // exits.
        if(BackPressTime < System.currentTimeMillis() - 2000) {
            mWebView.reload();
            toast = Toast.makeText(this,"Erneut drücken, um diese App zu beenden",Toast.LENGTH_SHORT);
            toast.show();

            BackPressTime = System.currentTimeMillis();
            return;
        }
        if(toast != null) {
            toast.cancel();
            super.onBackPressed();
        }
    }

    /**
     * progressBar is the shared overlay; the flag chooses whether the splash image or the spinner
     * is visible inside it.
     */
    private void showLoadingAnimation() {
        ImageView spash = findViewById(R.id.progress_bar_splash);
        ProgressBar spinner = findViewById(R.id.progress_bar_spinner);
        if(showSplashscreen) {
            spash.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            spash.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    private void hideLoadingAnimation() {
        showSplashscreen = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Returns true only when the archive's package name equals this app's and its signature array
     * equals the installed app's element by element; an unparsable archive, missing signatures or
     * a failed lookup of this app gives false.
     */
    private boolean isOwnPackage(String archivePath) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private class MyWebViewClient extends WebViewClient {

        private String urlLoading;

        boolean pageLoaded = false;
        boolean hasError = false;
        private int timeout = 5;
        /**
         * Handler() binds to the looper of the creating thread, here the main thread in onCreate,
         * so timeout checks run on the UI thread.
         */
        private Handler timeoutHandler = new Handler();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showLoadingAnimation();

            hasError = false;
            pageLoaded = false;
            urlLoading = url;


            // The runnable reads the flags when it fires, not when posted; posted checks are never
            // removed, so each page start adds one more.
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    // onReceivedError has already shown the alert for this load, so a second one
                    // is skipped.
                    if (hasError) {
                        return;
                    }

                    if (!pageLoaded) {
                        showTimeoutAlert();
                    }

                }
            };

            timeoutHandler.postDelayed(run, timeout * 1000);

        }


        private void showTimeoutAlert() {
                hideLoadingAnimation();

                SimpleDialog simpleDialog = new SimpleDialog();
                simpleDialog.Title("Timeout");
                simpleDialog.Message("Beim Laden der Seite ist ein Fehler aufgetreten.");
                simpleDialog.Submit("Zurück");
                // The button goes back one history entry, or loads the api_url page when there is
                // none.
                simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if(mWebView.canGoBack())
                        { mWebView.goBack(); } else {
                            mWebView.loadUrl(getString(R.string.api_url));
                        }
                    }
                });
                simpleDialog.show(getSupportFragmentManager(), "show");

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Setting hasError makes both the pending timeout check and onPageFinished stop early
            // for this load.
            hasError = true;
            showTimeoutAlert();
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            // The overlay hides even after an error; only a clean finish sets pageLoaded, which
            // suppresses the timeout alert.
            hideLoadingAnimation();

            if(hasError) {
                return;
            }

            pageLoaded = true;
            urlLoading = null;

        }

        /**
         * Returning true keeps the WebView from loading the URL itself. Tests run in order on the
         * lower-cased URL, so ".mkv" anywhere wins over every later case and ".MKV" matches too.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
            if (urlNewString.toLowerCase().contains(".mkv")) {
                // startStream gives false for a missing or malformed stream cookie, a cookie
                // naming another URL, or an external choice no app accepts; each shows this
                // dialog.
                if(!AppUtil.startStream(WebActivity.this,urlNewString, false)) {
                    SimpleDialog simpleDialog = new SimpleDialog();
                    simpleDialog.Title("Fehler");
                    simpleDialog.Message("Bei der Wiedergabe ist ein Fehler aufgetreten.");
                    simpleDialog.Submit("OK");
                    simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    simpleDialog.show(getSupportFragmentManager(), "show");
                }
                return true;

            } else if (urlNewString.toLowerCase().endsWith("json/update")) {
                mWebView.loadUrl(getString(R.string.api_url));
                return false;
            } else if (urlNewString.toLowerCase().startsWith("trailer://")) {

                String YouTubeID = urlNewString.replace("trailer://","");
                Log.e("Trailer: ", YouTubeID);
                AppUtil.startTrailer(WebActivity.this, YouTubeID);

            } else if (urlNewString.toLowerCase().endsWith(".apk")) {
                Log.e("APK", "APK AUFRUF");
                // The download always lands at one fixed path in the public Downloads folder, and
                // any earlier copy there is deleted before queuing.
                final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                final String fileName = "VnexT_WebApp.apk";
                final String filePath = destination + fileName;
                final Uri uri = Uri.parse("file://" + filePath);

                File file = new File(filePath);

                if (file.exists()) file.delete();

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlNewString));
                request.setTitle("Update");
                request.setDescription("wird heruntergeladen");

                request.setDestinationUri(uri);

                final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                // The id lets the receiver ignore completion broadcasts, which are sent for every
                // download.
                final long downloadId = manager.enqueue(request);

                // Opens the installer once the download has finished
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context ctxt, Intent intent) {
                        long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (completedId != downloadId) {
                            return;
                        }
                        // An archive whose package name or signatures differ from this app's is
                        // deleted and never opened.
                        if (!isOwnPackage(filePath)) {
                            new File(filePath).delete();
                            unregisterReceiver(this);
                            return;
                        }
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                        startActivity(install);

                        // The receiver unregisters itself on both handled paths but stays
                        // registered through completions of other downloads.
                        unregisterReceiver(this);
                        finish();
                    }
                };
                registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } else if (!Uri.parse(getString(R.string.api_url)).getHost().equals(Uri.parse(urlNewString).getHost())) {
                // Other sites open in the browser, away from the bridge "app"
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString)));
                } catch (ActivityNotFoundException e) {
                    Log.e("WebView", "Kein Browser für: " + urlNewString);
                }
            } else {
                Log.e("WebView", "URL: " + urlNewString);

                mWebView.loadUrl(urlNewString);
                return false;
            }

            return true;
        }
    }
}
