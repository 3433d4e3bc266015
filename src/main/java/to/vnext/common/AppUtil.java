/*
 * Static helpers for the web activity. They build a user agent from a hashed device id and a hash
 * of the app name, version and key, and launch streams from a URL-encoded JSON cookie named
 * "stream" set for the api_url page. They also resolve a YouTube trailer through YouTubeExtractor
 * into a small JSON for MoviePlayerActivity. Each dialog path casts the context to
 * FragmentActivity, so callers must pass one.
 */
package to.vnext.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.CookieManager;

import androidx.fragment.app.FragmentActivity;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import to.vnext.MoviePlayerActivity;
import to.vnext.R;

public class AppUtil {

    /**
     * Builds "<device hash> <api_name>/<md5>_1.6", the md5 covering api_name, "1.6" and api_key
     * joined without separators; e.g. hash H, name N and digest D give "H N/D_1.6". Empty when md5
     * returns empty.
     */
    public static String getAgent(Context mContext) {
        String client_name = getAndroidId(mContext);
        // The version appears both inside the hashed text and as the suffix, so changing it
        // changes both.
        String app_version = "1.6";
        String header_string_normal = mContext.getString(R.string.api_name)+app_version+mContext.getString(R.string.api_key);
        String header_md5 = md5(header_string_normal);

        if(!TextUtils.isEmpty(header_md5)){

            return client_name+" "+mContext.getString(R.string.api_name)+"/"+header_md5+"_"+app_version;
        }
        return "";
    }

    /**
     * Extraction runs asynchronously: the method returns true at once whatever the outcome, and
     * playback or an error dialog follows in onExtractionComplete.
     */
    public static Boolean startTrailer(Context mContext, String YouTubeID) {

        String YouTubeURL = "http://youtube.com/watch?v="+YouTubeID;
        YouTubeExtractor mExtractor = new YouTubeExtractor(mContext) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                if (ytFiles != null) {
                    // Unlike the stream cookie JSON, this object holds only title and url.
                    JSONObject JSON = new JSONObject();
                    try {
                        JSON.put("title", "Trailer");
                        // Preferred formats first: 22, 135, 134, then 18
                        if(ytFiles.get(22)!=null) {
                            JSON.put("url", ytFiles.get(22).getUrl());
                        } else if(ytFiles.get(135)!=null) {
                            JSON.put("url", ytFiles.get(135).getUrl());
                        } else if(ytFiles.get(134)!=null) {
                            JSON.put("url", ytFiles.get(134).getUrl());
                        } else if(ytFiles.get(18)!=null) {
                            JSON.put("url", ytFiles.get(18).getUrl());
                        } else {
                            // Throwing sends the case where none of the four formats exists to the
                            // same error dialog as a JSON failure.
                            throw new JSONException("Exception message");
                        }

                        Intent intent = new Intent(mContext, MoviePlayerActivity.class);
                        // The player reads its JSON from the jsonData extra, the same key
                        // startStream uses.
                        intent.putExtra("jsonData", JSON.toString());
                        mContext.startActivity(intent);
                    } catch (JSONException e) {
                        SimpleDialog simpleDialog = new SimpleDialog();
                        simpleDialog.Title("Fehler");
                        simpleDialog.Message("Bei der Wiedergabe ist ein Fehler aufgetreten.");
                        simpleDialog.Submit("OK");
                        simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        simpleDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "show");
                    }
                } else {
                    SimpleDialog simpleDialog = new SimpleDialog();
                    simpleDialog.Title("Fehler");
                    simpleDialog.Message("Dieser Trailer enthält kein abspielbares Videoformat.");
                    simpleDialog.Submit("OK");
                    simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    simpleDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "show");
                }
            }
        };
        mExtractor.extract(YouTubeURL, true, true);
        return true;
    }

    /**
     * Plays URL only when it equals the url in the stream cookie, whose JSON must also hold an
     * integer type, a title and a player. A missing cookie, bad JSON, a missing key or a
     * non-numeric type gives false before anything starts. Returns true once a player is chosen,
     * except when the plain external choice finds no app.
     */
    public static Boolean startStream(Context mContext, String URL, boolean internal) {
        Log.e("prepareStream", "Cookie: "+AppUtil.extractCookie(mContext, "stream", true));
        JSONObject JSON;
        String Meta_URL;
        Integer Meta_Type;
        String Meta_Title;
        String Meta_Player;
        try {
            JSON = new JSONObject(AppUtil.extractCookie(mContext, "stream", true));
            Meta_URL = JSON.get("url").toString();
            Meta_Type = Integer.parseInt(JSON.get("type").toString());
            Meta_Title = JSON.get("title").toString();
            Meta_Player = JSON.get("player").toString();
        } catch (Exception e) {
            return false;
        }
        // Exact string match, so a cookie written for another video never drives this one.
        if(URL.equals(Meta_URL)) {
            // internal only changes the player value: type 3 with internal true still takes the
            // external branch, while type 1 with internal true starts MoviePlayerActivity.
            if(internal) { Meta_Player = "internal"; }
            // HD or 3D content always needs an external player
            if(Meta_Type > 2) {
                try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(URL), "video/*");
                mContext.startActivity(intent);
                } catch (Exception e) {
                    SimpleDialog simpleDialog = new SimpleDialog();
                    simpleDialog.Title("Fehler");
                    simpleDialog.Message("Für HD oder 3D Inhalte wird ein externer Player benötigt!\nEs konnte allerdings keine kompatieble App zum Abspielen dieses Inhaltes gefunden werden!");
                    simpleDialog.Submit("OK");
                    simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    simpleDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "show");
                }
            } else if(Meta_Player.equals("ask")) {

                // Submit opens an external app and Cancel starts MoviePlayerActivity with the
                // cookie JSON; the method returns true before the user picks.
                SimpleDialog simpleDialog = new SimpleDialog();
                simpleDialog.Title("Wiedergabeoptionen");
                simpleDialog.Message("Welcher Player soll für die Wiedergabe verwendet werden?");
                simpleDialog.Submit("Externer Player");
                simpleDialog.Cancel("Interner Player");
                simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(URL), "video/*");
                        mContext.startActivity(intent);
                        } catch (Exception e) {
                            SimpleDialog simpleDialog = new SimpleDialog();
                            simpleDialog.Title("Fehler");
                            simpleDialog.Message("Es konnte keine kompatieble App zum Abspielen dieses Inhaltes gefunden werden!");
                            simpleDialog.Submit("OK");
                            simpleDialog.onSubmit(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                            simpleDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "show");
                        }
                    }
                });
                simpleDialog.onCancel(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(mContext, MoviePlayerActivity.class);
                        intent.putExtra("jsonData", JSON.toString());
                        mContext.startActivity(intent);
                    }
                });
                simpleDialog.show(((FragmentActivity) mContext).getSupportFragmentManager(), "show");

            } else {
                if(Meta_Player.equals("external")) {
                    try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(URL), "video/*");
                    mContext.startActivity(intent);
                    } catch (Exception e) {
                        // False here makes WebActivity show its own playback error dialog.
                        return false;
                    }
                } else {
                    // Any player value other than ask or external, including internal, uses
                    // MoviePlayerActivity with the cookie JSON.
                    Intent intent = new Intent(mContext, MoviePlayerActivity.class);
                    intent.putExtra("jsonData", JSON.toString());
                    mContext.startActivity(intent);
                }
            }
        } else {
            return false;
        }
return true;
    }

    /**
     * Splits the api_url Cookie header on ";" and each pair on "=", matching the name trimmed and
     * ignoring case; the first match wins. The value is the text between the first and second "=",
     * e.g. "stream=a=b" gives "a".
     */
    public static String extractCookie(Context mContext, String varName, Boolean Decode) {
        // No cookie at all for api_url gives null, as no stream cookie does
        String cookies = CookieManager.getInstance().getCookie(mContext.getString(R.string.api_url));
        if (cookies == null) { return null; }
        for (String cookie : cookies.split(";")) { if(cookie.contains("=")) {
            String[] tmp = cookie.split("=");
            if(tmp[0].trim().equalsIgnoreCase(varName)) {
                String value = tmp[1];
                if(Decode) { return URLdecode(value); } else { return value; }
            }
        }}
        return null;
    }

    /**
     * Turns a form-encoded JSON cookie back into text: "+" becomes a space, which Uri.decode alone
     * would keep. Example: "%7B%22a%22%3A1%7D" becomes {"a":1}, while "%2B" waits for Uri.decode
     * and survives as a literal plus.
     */
    public static String URLdecode(String str) {
        // Characters left encoded by the list below are decoded last, as UTF-8
        return Uri.decode(str
                .replace("%3A", ":")
                .replace("%2F", "/")
                .replace("%5C", "\\")
                .replace("%22", "\"")
                .replace("+", " ")
                .replace("%7B", "{")
                .replace("%7D", "}")
                .replace("%3F", "?")
                .replace("%26", "&")
                .replace("%3D", "=")
                .replace("%2C", ","));
    }

    /**
     * Returns the MD5 of the text's default-charset bytes as 32 lower-case hex digits, each byte
     * padded to two, e.g. 0x0A gives "0a"; empty only when MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Hashes the device id with MD5 and falls back to "UID" when any step throws.
     */
    private static String getAndroidId(Context mContext) {
        String androidID = "UID";
        try{
            androidID = generatePW(getDeviceIdUnique(mContext));
        }catch (Exception e){
            Log.d("Stacktrace","Couldnt get AndroidID");
        }
        return androidID;
    }

    /**
     * Same hex MD5 as md5, padded another way: adding 0x100 forces three hex digits and
     * substring(1) drops the leading one, e.g. 0x0A gives 0x10A, "10a", then "0a". Returns null
     * when MD5 is unavailable.
     */
    private static String generatePW(String password){

        String generatedPassword = null;
        try {
            // Create MessageDigest instance for MD5
            MessageDigest md = MessageDigest.getInstance("MD5");
            //Add password bytes to digest
            md.update(password.getBytes());
            //Get the hash's bytes
            byte[] bytes = md.digest();
            //Convert it to hexadecimal format
            StringBuilder sb = new StringBuilder();
            for(int i=0; i< bytes.length ;i++)
            {
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            //Get complete hashed password in hex format
            generatedPassword = sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return generatedPassword;
    }

    /**
     * Prefers ANDROID_ID, then the pseudo id, then an empty string; both ids are computed before
     * either is tested, and an exception from either gives an empty string.
     */
    private static String getDeviceIdUnique(Context context){
        try {
            String id_Android = getDeviceIdAndroid(context);
            String id_Psuedo = getDeviceIdPseudo(context);
            if (id_Android!=null && id_Android.length()>0){
                return id_Android;
            }else if(id_Psuedo!=null && id_Psuedo.length()>0){
                return id_Psuedo;
            }else{
                return "";
            }
        }catch (Exception e){
            return "";
        }
    }

    private static String getDeviceIdAndroid(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Above API 8 the id is the serial, "::" and seven digits, each a Build field's length modulo
     * 10 in the order shown; e.g. a PRODUCT of "sdk" adds 3 and a 12-character MODEL adds 2.
     */
    private static String getDeviceIdPseudo(Context context){
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.FROYO){
            return Build.SERIAL + "::" + ( Build.PRODUCT.length() % 10 )+( Build.BOARD.length() % 10 )+( Build.BRAND.length() % 10 )+( Build.CPU_ABI.length() % 10 )+( Build.DEVICE.length() % 10 )+( Build.MANUFACTURER.length() % 10 )+( Build.MODEL.length() % 10 );
        }
        return "";
    }
}
