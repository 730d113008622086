/*
 * Lets the user pick a video from the device's media store and opens the editor on it. onCreate
 * asks for storage access and wires the select button to a pick request tagged REQUEST_PICK_VIDEO.
 * onActivityResult takes the returned content Uri, reads its "_data" column to get a file path,
 * and starts AddAudioInVideo with that path as the "song" extra.
 */
package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.R;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.adclass.AdIds;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.tovideo.AddAudioInVideo;

/** The start: picks a video from the device's media library and opens the editor with its path. */
public class LauncherActivity extends AppCompatActivity
{
    /**
     * One shared instance, created when the class loads and reachable from any screen as
     * LauncherActivity.adIds.
     */
    public static AdIds adIds = new AdIds();
    /**
     * onActivityResult matches this code, so results of any other request are ignored.
     */
    private static final int REQUEST_PICK_VIDEO = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_launcher);

        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Only the write permission is checked; when it is missing, both are asked for at once
        // under request code 1. The button is wired either way, so picking does not wait for the
        // answer.
        if (ContextCompat.checkSelfPermission(this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        findViewById(R.id.btn_select_video).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_PICK on the external video collection opens a chooser of the media
                // store's videos and returns the chosen item's content Uri.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_PICK_VIDEO);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request, or a result without a Uri ends here and opens
        // nothing.
        if (requestCode != REQUEST_PICK_VIDEO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The "_data" column holds the item's file path; the editor and mixer take file paths, not
        // Uris. The query returns null when the provider can't answer.
        Cursor cursor = getContentResolver().query(data.getData(), new String[]{"_data"}, null, null, null);
        if (cursor == null) {
            return;
        }
        // An empty cursor opens nothing, and the cursor is closed on both branches.
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(this, AddAudioInVideo.class);
            // "song" is the extra the editor reads its video path from.
            intent.putExtra("song", cursor.getString(0));
            startActivity(intent);
        }
        cursor.close();
    }
}
