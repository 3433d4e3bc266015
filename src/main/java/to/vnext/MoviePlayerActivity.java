/*
 * Plays one video in a VideoView with media controls, taking its url and title from the JSON
 * string in the intent's "jsonData" extra; the title becomes the activity title.
 */
package to.vnext;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class MoviePlayerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_player);

        String Meta_URL;
        try {
            JSONObject JSON = new JSONObject(getIntent().getStringExtra("jsonData"));
            Meta_URL = JSON.get("url").toString();
            setTitle(JSON.get("title").toString());
        } catch (Exception e) {
            Log.e("MoviePlayer", "jsonData: " + e.getMessage());
            finish(); return;
        }
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(Meta_URL));
        videoView.start();
    }
}
