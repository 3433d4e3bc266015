/*
 * Stand-in for the YouTube extractor library, which no registry here serves, and YouTube can't be
 * reached: it downloads the video's page (http://youtube.com replaced by the system property
 * youtube.url when set) and reads each "itag":N,"url":"U" pair of it as format N.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {

    private static final Pattern FORMAT = Pattern.compile("\"itag\":(\\d+),\"url\":\"([^\"]*)\"");

    public YouTubeExtractor(Context context) {
    }

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        execute(youtubeLink.replace("http://youtube.com", System.getProperty("youtube.url", "http://youtube.com")));
    }

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        try (Scanner scanner = new Scanner(new URL(links[0]).openStream(), "UTF-8")) {
            SparseArray<YtFile> ytFiles = new SparseArray<>();
            Matcher matcher = FORMAT.matcher(scanner.useDelimiter("\\A").next());
            while (matcher.find()) {
                ytFiles.put(Integer.parseInt(matcher.group(1)), new YtFile(matcher.group(2)));
            }
            return ytFiles.size() > 0 ? ytFiles : null;
        } catch (Exception e) {
            Log.e("YouTubeExtractor", links[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, new VideoMeta());
    }

    public abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
