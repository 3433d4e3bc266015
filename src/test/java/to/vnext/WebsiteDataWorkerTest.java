/*
 * Tests WebsiteDataWorker end to end. A local server on port 8080 serves json/data, the channel
 * query returns a given cursor, and building WebActivity starts the worker; its inserts are then
 * read back from the shadow content resolver. With no channel, a preview channel is inserted,
 * followed by one program per item that opens WebActivity on the item's url. A body that is not a
 * JSON array inserts nothing. An existing channel has its programs deleted and is reused by id.
 */
package to.vnext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.media.tv.TvContract;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

import java.util.List;

import to.vnext.common.AppUtil;

public class WebsiteDataWorkerTest extends WebActivityCase {

    private ShadowContentResolver resolver;

    private List<InsertStatement> publish(String body, BaseCursor channels) throws Exception {
        serve(8080, "/json/data", body);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class);
        resolver = shadowOf(controller.get().getContentResolver());
        // The cursor must be set before setup, because setup starts the worker and its query runs
        // then; idling afterwards lets onPostExecute finish.
        resolver.setCursor(TvContract.Channels.CONTENT_URI, channels);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return resolver.getInsertStatements();
    }

    @Test
    public void itemsBecomeChannelAndPreviewPrograms() throws Exception {
        // A null channels cursor makes the query find nothing, so a new channel has to be created.
        List<InsertStatement> inserts = publish("[{\"title\":\"Film A\",\"url\":\"http://localhost:8080/a\",\"image\":\"http://localhost:8080/a.jpg\"},"
                + "{\"title\":\"Film B\",\"url\":\"http://localhost:8080/b\",\"image\":\"http://localhost:8080/b.jpg\"}]", null);
        assertEquals(AppUtil.getAgent(activity), userAgent);
        // One channel insert comes first, then one program insert per item, in item order.
        assertEquals(3, inserts.size());
        assertEquals(TvContract.Channels.CONTENT_URI, inserts.get(0).getUri());
        assertEquals(TvContract.Channels.TYPE_PREVIEW, inserts.get(0).getContentValues().getAsString(TvContract.Channels.COLUMN_TYPE));
        ContentValues program = inserts.get(2).getContentValues();
        assertEquals(TvContract.PreviewPrograms.CONTENT_URI, inserts.get(2).getUri());
        assertEquals("Film A", inserts.get(1).getContentValues().getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals("Film B", program.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        assertEquals("http://localhost:8080/b.jpg", program.getAsString(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI));
        Intent intent = Intent.parseUri(program.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost:8080/b", intent.getStringExtra("URL"));
    }

    @Test
    public void bodyThatIsNoArrayInsertsNothing() throws Exception {
        assertTrue(publish("<html>Wartung</html>", null).isEmpty());
    }

    @Test
    public void existingChannelIsEmptiedAndReused() throws Exception {
        // The first row of this cursor holds id 7, acting as an existing channel; close does
        // nothing, so try-with-resources can close it.
        List<InsertStatement> inserts = publish("[{\"title\":\"Film A\",\"url\":\"/a\",\"image\":\"/a.jpg\"}]", new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        // Only channel 7's programs are deleted, and no channel row is inserted, so the single
        // insert is the program.
        assertEquals(List.of(TvContract.buildPreviewProgramsUriForChannel(7)), resolver.getDeletedUris());
        assertEquals(1, inserts.size());
        // The reused id is written into each program row.
        assertEquals(7L, (long) inserts.get(0).getContentValues().getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID));
    }
}
