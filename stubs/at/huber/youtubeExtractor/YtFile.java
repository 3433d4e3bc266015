/* Stand-in for the YouTube extractor library's YtFile, which no registry here serves: one format's video url. */
package at.huber.youtubeExtractor;

public class YtFile {

    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
