/*
 * Runs at launch. It checks four permissions and, on API 23 and above, asks for any that are not
 * yet granted. It then closes itself and starts WebActivity, unless the launcher started it into a
 * task where it is not the root, in which case it only closes.
 */
package to.vnext;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class StartupActivity extends AppCompatActivity {

    private final int SPLASH_DISPLAY_LENGTH = 1500;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        // Each check returns at once. A permission dialog, if one is raised, does not delay the
        // code below, and the results are not kept.
        havePermission(Manifest.permission.INTERNET);
        havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        havePermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        havePermission("com.android.providers.tv.permission.WRITE_EPG_DATA");

        // A second launcher start while the app is already running just closes this activity
        if(!this.isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish(); return;
            }
        }
        // Finishing before the start keeps this screen out of the back stack, so leaving
        // WebActivity does not return here.
        finish();
        Intent mainIntent = new Intent(StartupActivity.this, WebActivity.class);
        startActivity(mainIntent);
    }


    /**
     * Returns true when the permission is granted or the device is below API 23; otherwise asks
     * for it with request code 1 and returns false before the user answers.
     */
    public boolean havePermission(String perm) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                Log.e("Permission check", "You have permission");
                return true;
            } else {
                Log.e("Permission check","You have asked for permission");
                ActivityCompat.requestPermissions(this, new String[]{perm}, 1);
                return false;
            }
        } else { //you dont need to worry about these stuff below api level 23
            Log.e("Permission error","You already have the permission");
            return true;
        }
    }
}
