/*
 * Tests how WebActivity plays a stream link. The page leaves a "stream" cookie holding URL-encoded
 * JSON with url, type, title and player; loading a URL equal to that url picks the internal
 * MoviePlayerActivity, an external VIEW intent, or an ask dialog. Type 3 goes external even with
 * player "internal". A mismatched or missing cookie, or no app for the external intent, shows the
 * playback error. The last test drives MoviePlayerActivity directly.
 */
package to.vnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

public class StreamTest extends WebActivityCase {

    private static final String FILM = "http://localhost:8080/stream/film.mkv";

    private void openStream(String url, int type, String player) throws Exception {
        // Built by concatenation, so url and player must not contain quotes; type is written as a
        // bare number.
        String json = "{\"url\":\"" + url + "\",\"type\":" + type + ",\"title\":\"Der Film\",\"player\":\"" + player + "\"}";
        // The cookie sits on the site root while the opened link is always FILM, so any other url
        // in the JSON is a mismatch.
        CookieManager.getInstance().setCookie("http://localhost:8080/", "stream=" + URLEncoder.encode(json, "UTF-8"));
        // True means WebActivity handles the link itself instead of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, FILM));
    }

    private void assertInternalPlayer(Intent started) throws Exception {
        assertEquals(MoviePlayerActivity.class.getName(), started.getComponent().getClassName());
        // Internal playback forwards the cookie's JSON, so its url must arrive unchanged.
        assertEquals(FILM, new JSONObject(started.getStringExtra("jsonData")).getString("url"));
    }

    private void assertExternalPlayer(Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(FILM, started.getDataString());
        assertEquals("video/*", started.getType());
    }

    @Test
    public void matchingCookieStartsInternalPlayer() throws Exception {
        openStream(FILM, 1, "internal");
        assertInternalPlayer(startedActivity());
    }

    @Test
    public void askOffersExternalAndInternalPlayer() throws Exception {
        openStream(FILM, 1, "ask");
        assertEquals("Wiedergabeoptionen", shadowOf(shownDialog()).getTitle());
        click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
        assertExternalPlayer(startedActivity());
        // Each openStream repeats the whole flow, so this dialog is a fresh one.
        openStream(FILM, 1, "ask");
        click(shownDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertInternalPlayer(startedActivity());
    }

    @Test
    public void hdTypeOrExternalSettingOpensExternalPlayer() throws Exception {
        openStream(FILM, 3, "internal");
        assertExternalPlayer(startedActivity());
        openStream(FILM, 1, "external");
        assertExternalPlayer(startedActivity());
    }

    @Test
    public void cookieForOtherUrlNoCookieOrNoPlayerAppShowsError() throws Exception {
        openStream("http://localhost:8080/stream/other.mkv", 1, "internal");
        assertEquals("Bei der Wiedergabe ist ein Fehler aufgetreten.", shownMessage());
        // Removing all cookies covers the no-cookie case. Each error dialog is dismissed before
        // the next case.
        CookieManager.getInstance().removeAllCookies(null);
        shownDialog().dismiss();
        assertTrue(client.shouldOverrideUrlLoading(webView, FILM));
        assertEquals("Bei der Wiedergabe ist ein Fehler aufgetreten.", shownMessage());
        shownDialog().dismiss();
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, as on a
        // device with no video player app.
        shadowOf(activity.getApplication()).checkActivities(true);
        openStream(FILM, 1, "external");
        assertEquals("Bei der Wiedergabe ist ein Fehler aufgetreten.", shownMessage());
    }

    @Test
    public void moviePlayerPlaysUrlWithTitle() {
        Intent intent = new Intent().putExtra("jsonData", "{\"url\":\"" + FILM + "\",\"title\":\"Der Film\"}");
        MoviePlayerActivity player = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
        assertEquals("Der Film", player.getTitle());
        assertEquals(FILM, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
        // A jsonData value that is not JSON must make the player finish instead of starting
        // playback.
        assertTrue(Robolectric.buildActivity(MoviePlayerActivity.class, new Intent().putExtra("jsonData", "kaputt")).setup().get().isFinishing());
    }
}
