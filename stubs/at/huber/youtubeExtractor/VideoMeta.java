/* Stand-in for the YouTube extractor library's VideoMeta, which no registry here serves: only the callback's type. */
package at.huber.youtubeExtractor;

public class VideoMeta {
}
