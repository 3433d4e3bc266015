package to.vnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

public class TrailerTest extends WebActivityCase {

    private void openTrailer(String page) throws Exception {
        // Port 0 lets the system pick a free port, so the property is set after serve, once the
        // real port is known.
        serve(0, "/watch", page);
        System.setProperty("youtube.url", "http://localhost:" + server.getAddress().getPort());
        assertTrue(client.shouldOverrideUrlLoading(webView, "trailer://abc123"));
    }

    @Test
    public void preferredFormatPlaysInMoviePlayer() throws Exception {
        openTrailer("{\"formats\":[{\"itag\":18,\"url\":\"http://localhost/18.mp4\"},{\"itag\":22,\"url\":\"http://localhost/22.mp4\"}]}");
        Intent started = startedActivity();
        assertEquals(MoviePlayerActivity.class.getName(), started.getComponent().getClassName());
        JSONObject json = new JSONObject(started.getStringExtra("jsonData"));
        assertEquals("Trailer", json.getString("title"));
        assertEquals("http://localhost/22.mp4", json.getString("url"));
    }

    @Test
    public void noPreferredFormatShowsError() throws Exception {
        openTrailer("{\"itag\":5,\"url\":\"http://localhost/5.flv\"}");
        assertEquals("Bei der Wiedergabe ist ein Fehler aufgetreten.", shownMessage());
    }

    @Test
    public void pageWithoutFormatsShowsNoPlayableFormat() throws Exception {
        openTrailer("<html>nichts</html>");
        assertEquals("Dieser Trailer enthält kein abspielbares Videoformat.", shownMessage());
    }
}
