/*
 * Lists the external audio collection by title, newest first, and hands the tapped item to the
 * editor through MyApplication's static fields. The query's cursor backs both the list adapter and
 * the click handler, and is closed in onDestroy. Both a tap and Back finish with RESULT_OK, so the
 * editor tells a choice from a cancel by audioSelected (1 or 0), not by the result code.
 */
package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.audiofile;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;

import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.R;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.adclass.MyApplication;

/** Lists the device's audio files, newest first; tapping one hands it to the editor. */
public class SelectAudio extends AppCompatActivity
{
    /**
     * Stays open for the activity's life, since the adapter reads its rows while the list is
     * shown.
     */
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_select_audio);

        // "_id" must be in the projection because a CursorAdapter needs that column; "_data" and
        // "title" feed the click handler.
        cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "title", "_data"}, null, null, "date_added DESC");
        ListView audioList = (ListView) findViewById(R.id.audio_list);
        // Flags 0: no automatic requery, so the list shows the rows as first queried.
        audioList.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
                new String[]{"title"}, new int[]{android.R.id.text1}, 0));
        audioList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter maps list positions one to one onto cursor rows, so this moves to
                // the tapped item.
                cursor.moveToPosition(position);
                MyApplication.audioPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                MyApplication.audioName = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                // Set after the path and name, so the editor finds both filled when the flag reads
                // 1.
                MyApplication.audioSelected = 1;
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Leaving with no choice: the editor then resets its selection.
        MyApplication.audioSelected = 0;
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The query returns null when the provider fails, and then there is nothing to close.
        if (cursor != null) {
            cursor.close();
        }
    }
}
