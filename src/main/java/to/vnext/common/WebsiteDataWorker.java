/*
 * Fetches a JSON array of items from the site's data endpoint in the background, then shows them
 * on the main thread as preview programs of one TV home-screen channel. doInBackground turns each
 * item's title, image and url into a program row whose intent reopens WebActivity on that url.
 * onPostExecute then finds or creates the channel, clears its old programs and inserts the new
 * ones. A failed download or parse yields null, which leaves the channel untouched.
 */
package to.vnext.common;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import to.vnext.R;
import to.vnext.StartupActivity;
import to.vnext.WebActivity;

/**
 * Publishes the website's data (api_url + "json/data") as the app's preview channel on the TV home screen.
 */
public class WebsiteDataWorker extends AsyncTask<Void, Void, List<ContentValues>> {

    private Context mContext;
    private String dataUrl;
    private String agent;

    public WebsiteDataWorker(Context c) {
        mContext = c;
        dataUrl = c.getString(R.string.api_url) + "json/data";
        agent = AppUtil.getAgent(c);
    }

    @Override
    protected List<ContentValues> doInBackground(Void... voids) {
        try {
            URLConnection connection = new URL(dataUrl).openConnection();
            // Sends the agent string from AppUtil.getAgent; the test checks this value on the
            // server side.
            connection.setRequestProperty("User-Agent", agent);
            JSONArray items;
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole stream as one token. An empty
                // body, or one that is not a JSON array, throws here and ends in the catch.
                items = new JSONArray(scanner.useDelimiter("\\A").next());
            }
            List<ContentValues> programs = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                Intent intent = new Intent(mContext, WebActivity.class);
                // Each program opens WebActivity with the item's url as the "URL" extra. A missing
                // url, title or image key throws and drops the whole list, not just that item.
                intent.putExtra("URL", item.getString("url"));
                ContentValues program = new ContentValues();
                program.put(TvContract.PreviewPrograms.COLUMN_TITLE, item.getString("title"));
                program.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, item.getString("image"));
                program.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
                programs.add(program);
            }
            return programs;
        } catch (Exception e) {
            Log.e("WebsiteDataWorker", "Keine Daten von " + dataUrl + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<ContentValues> programs) {
        // Null means the fetch failed. Preview channels need API 26, so older devices publish
        // nothing.
        if (programs == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ContentResolver resolver = mContext.getContentResolver();
        long channelId;
        // Reuses the first channel row returned. Only when there is none, or the cursor is null
        // (which try-with-resources allows), is a preview channel created, named after the app and
        // linking to StartupActivity.
        try (Cursor cursor = resolver.query(TvContract.Channels.CONTENT_URI, new String[]{TvContract.Channels._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                channelId = cursor.getLong(0);
            } else {
                ContentValues channel = new ContentValues();
                channel.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
                channel.put(TvContract.Channels.COLUMN_DISPLAY_NAME, mContext.getString(R.string.app_name));
                channel.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, new Intent(mContext, StartupActivity.class).toUri(Intent.URI_INTENT_SCHEME));
                channelId = ContentUris.parseId(resolver.insert(TvContract.Channels.CONTENT_URI, channel));
            }
        }
        // Deleting all of the channel's programs before inserting keeps repeated runs from piling
        // up duplicates; an empty item list therefore leaves the channel empty.
        resolver.delete(TvContract.buildPreviewProgramsUriForChannel(channelId), null, null);
        for (ContentValues program : programs) {
            // The channel id is known only now, so it is added to each row just before the insert.
            program.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            resolver.insert(TvContract.PreviewPrograms.CONTENT_URI, program);
        }
    }
}
