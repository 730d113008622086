package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.audiofile;

import android.database.Cursor;

public class CursorUtils
{
    /** The current row's "_id" column, as a String to append to a content Uri. */
    public static String getId(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("_id"));
    }
}
