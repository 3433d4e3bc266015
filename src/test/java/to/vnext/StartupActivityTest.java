/*
 * Robolectric tests of the launcher entry. A first launch requests the TV EPG write permission,
 * starts WebActivity and finishes; that WebActivity loads the API URL in a WebView with
 * JavaScript, DOM storage and the "app" bridge. A launch that is not the task root just finishes
 * without opening any component.
 */
package to.vnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    /**
     * A launcher-style intent, so StartupActivity sees the same action and category as a
     * home-screen start.
     */
    private final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void launcherOpensWebActivityOnApiUrl() throws Exception {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, launcher).setup().get();
        assertTrue(startup.isFinishing());
        assertEquals("com.android.providers.tv.permission.WRITE_EPG_DATA", shadowOf(startup).getLastRequestedPermission().requestedPermissions[0]);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.WebView);
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        String name = web.getString(R.string.api_name);
        byte[] header = (name + "1.6" + web.getString(R.string.api_key)).getBytes();
        // %032x keeps the leading zeros that BigInteger drops, so the digest is always 32 hex
        // digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(header)));
        // The expected agent is 32 hex digits, a space, api_name, a slash, the MD5 of api_name +
        // "1.6" + api_key, then "_1.6".
        assertTrue(webView.getSettings().getUserAgentString().matches("[0-9a-f]{32} " + name + "/" + md5 + "_1.6"));
        assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("app"));
    }

    @Test
    public void secondLauncherStartOnlyCloses() {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class, launcher);
        // Marking the activity as not the task root imitates a second launcher start into an
        // existing task.
        shadowOf(controller.get()).setIsTaskRoot(false);
        StartupActivity startup = controller.setup().get();
        assertTrue(startup.isFinishing());
        // Drains every started intent; one with an explicit component would mean a screen was
        // opened.
        for (Intent started; (started = shadowOf(startup).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }
}
