/*
 * Drives the app's screens with Robolectric: launcher, editor, audio picker, share screen and the
 * slice bar. setUp installs MediaLibrary under MediaStore's "media" authority with one video and
 * three audio rows, and registers durations with ShadowMediaPlayer so players can prepare. Helpers
 * open the editor, deliver the video's prepared callback, run the picker round trip and send drag
 * gestures. MyApplication's static fields carry the audio selection between picker and editor and
 * stay set from one step to the next.
 */
package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.tovideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mixer.AudioVideoMixerTest;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.R;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.activity.LauncherActivity;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.activity.ShareActivity1;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.adclass.MyApplication;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.audiofile.SelectAudio;

@RunWith(RobolectricTestRunner.class)
public class AddAudioInVideoTest
{
    /**
     * Absolute paths, because the same strings are registered with ShadowMediaPlayer in setUp and
     * reach the app as file paths, and the two must match.
     */
    private static final String CLIP = new File("src/test/resources/media/clip.mp4").getAbsolutePath();
    private static final String TONE = new File("src/test/resources/media/tone.mp3").getAbsolutePath();
    private static final String RING = new File("src/test/resources/media/ring.wav").getAbsolutePath();
    /**
     * The clip's item Uri, handed back as the launcher's pick result.
     */
    private Uri clipUri;

    /** The device's media library: the rows a test adds, under MediaStore's authority. */
    public static class MediaLibrary extends ContentProvider
    {
        /**
         * The order of each row's values; query maps a projection's names onto these indexes.
         */
        private static final List<String> COLUMNS = Arrays.asList("uri", "_id", "_data", "title");
        private final List<String[]> rows = new ArrayList<>();

        /**
         * Ids run from 1 in insertion order across all collections: clip 1, First 2, Tone 3, Ring
         * 4. Each row keeps its full item Uri for matching.
         */
        Uri add(Uri collection, String path, String title) {
            Uri uri = ContentUris.withAppendedId(collection, rows.size() + 1);
            rows.add(new String[]{uri.toString(), String.valueOf(rows.size() + 1), path, title});
            return uri;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // Adding "/" to both sides lets a collection Uri match its items and an item Uri
                // only itself: ".../media/1/" is not a prefix of ".../media/10/". Selection and
                // sort order are ignored, so audio rows come back as First, Tone, Ring despite the
                // picker's date_added DESC.
                if ((row[0] + "/").startsWith(uri + "/")) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Columns outside COLUMNS read as null.
                        values[i] = COLUMNS.contains(projection[i]) ? row[COLUMNS.indexOf(projection[i])] : null;
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // true marks the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // "media" is the authority of MediaStore's content Uris, so the app's queries reach this
        // provider.
        MediaLibrary media = Robolectric.setupContentProvider(MediaLibrary.class, "media");
        clipUri = media.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CLIP, "clip");
        // A path with no file behind it, at picker index 0, never tapped.
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/Music/first.mp3", "First");
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TONE, "Tone");
        media.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, RING, "Ring");
        // MediaInfo takes a duration and a preparation delay in ms: clip 3000, tone 2000, ring
        // 250, each ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RING), new ShadowMediaPlayer.MediaInfo(250, 0));
    }

    @Test
    public void startOpensThePickedVideoInTheEditorAndBackClosesIt() {
        // setup() moves the activity through create, start and resume.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.btn_select_video).performClick();
        Intent pick = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // Hands back the clip's Uri as a picker would; the launcher resolves it to CLIP through
        // "_data".
        shadowOf(launcher).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(clipUri));
        Intent open = shadowOf(launcher).getNextStartedActivity();
        assertEquals(CLIP, open.getStringExtra("song"));

        // Builds the editor from the exact intent the launcher started.
        ActivityController<AddAudioInVideo> controller = Robolectric.buildActivity(AddAudioInVideo.class, open).setup();
        // Turning the device makes the editor again.
        AddAudioInVideo editor = controller.recreate().get();
        // The name shown is the last segment of the path, and it survives the recreation.
        assertEquals("clip.mp4", text(editor, R.id.textfilename));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.btnPlayVideo).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lnr_imgbtnadd).getVisibility());
        // Until an audio is picked the create button stays hidden and the add buttons show.
        assertEquals(View.GONE, editor.findViewById(R.id.toolbar_create).getVisibility());

        // Set first, so the check below sees Back clear it.
        MyApplication.audioPath = TONE;
        editor.findViewById(R.id.btn_back).performClick();
        assertEquals("", MyApplication.audioPath);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void draggingTheLeftThumbMovesTheSliceStartAndThePreview() throws Exception {
        AddAudioInVideo editor = openEditorWithPreparedVideo();
        // Once prepared, the right thumb sits at the video's 3000 ms from its MediaInfo.
        assertEquals(3000, editor.videoSeekBar.getRightProgress());
        assertEquals("00:00", text(editor, R.id.left_pointer));
        assertEquals("00:03", text(editor, R.id.right_pointer));

        // From the left thumb to the bar's middle, half of the video.
        drag(editor.videoSeekBar, 0, editor.videoSeekBar.getWidth() / 2f);
        assertEquals(1500, editor.videoSeekBar.getLeftProgress());
        assertEquals("00:01", text(editor, R.id.left_pointer));
        // The preview seeks to the slice's new left edge.
        assertEquals(1500, ((VideoView) editor.findViewById(R.id.videoView1)).getCurrentPosition());
    }

    @Test
    public void playPlaysTheSliceFromItsLeftEdgeUntilItsRightEdge() throws Exception {
        AddAudioInVideo editor = openEditorWithPreparedVideo();
        // Set through the setters, which reach the editor's listener as a drag would.
        editor.videoSeekBar.setLeftProgress(1000);
        editor.videoSeekBar.setRightProgress(2000);
        ImageView play = (ImageView) editor.findViewById(R.id.btnPlayVideo);
        VideoView videoView = (VideoView) editor.findViewById(R.id.videoView1);

        // The first click starts at the left edge with the mark there and the pause icon; the
        // second pauses.
        play.performClick();
        assertEquals(1000, videoView.getCurrentPosition());
        assertEquals(1000, editor.videoSeekBar.playingProgress);
        assertEquals(R.drawable.pause_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertFalse(videoView.isPlaying());

        play.performClick();
        assertTrue(videoView.isPlaying());
        // Playback reaches the slice's right edge.
        videoView.seekTo(2000);
        // Idling the main looper 50 ms runs what the editor has posted, after which playback must
        // have stopped at the right edge and the mark gone back to -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(videoView.isPlaying());
        assertEquals(-1, editor.videoSeekBar.playingProgress);
        assertEquals(R.drawable.play_btn, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theMinDiffAndTheEndsHoldADraggedThumbAndABlockedSliceIgnoresDrags() {
        // Null attrs are enough; layout gives a 1000 px width so toX and toValue work, at a
        // density of 1 a thumb radius of 10 and a usable width of 980.
        VideoSliceSeekBar bar = new VideoSliceSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.layout(0, 0, 1000, 100);
        final int[] reported = new int[2];
        bar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
            @Override
            public void onSeekBarValueChanged(int leftProgress, int rightProgress) {
                reported[0] = leftProgress;
                reported[1] = rightProgress;
            }
        });
        bar.setMaxValue(10000);
        bar.setRightProgress(10000);
        bar.setProgressMinDiff(2000);

        // Down at 0 is nearer the left thumb at x 10; x 2000 reads 20306, clamped to 10000 - 2000
        // = 8000.
        drag(bar, 0, 2000);
        assertArrayEquals(new int[]{8000, 10000}, reported);
        // Left at 8000 sits at x 794 and right at x 990, so x 500 takes the left; x -50 reads
        // below 0 and clamps to 0.
        drag(bar, 500, -50);
        assertEquals(0, bar.getLeftProgress());
        // x 1000 is nearer the right thumb; x 0 reads -102, raised to 0 + 2000.
        drag(bar, 1000, 0);
        assertEquals(2000, bar.getRightProgress());
        // Right at 2000 sits at x 206 and left at x 10, so x 500 takes the right; x 2000 clamps to
        // 10000.
        drag(bar, 500, 2000);
        assertArrayEquals(new int[]{0, 10000}, reported);

        bar.setSliceBlocked(true);
        // A blocked bar ignores the whole drag, so the left edge stays at 0.
        drag(bar, 0, 500);
        assertEquals(0, bar.getLeftProgress());
    }

    @Test
    public void thePickedAudioIsLoadedIntoTheEditor() {
        AddAudioInVideo editor = openEditor();
        // Index 1 is Tone, since rows come in insertion order.
        SelectAudio picker = pickAudio(editor, 1);
        // Only the three audio rows; the clip lies under the video collection.
        assertEquals(3, ((ListView) picker.findViewById(R.id.audio_list)).getAdapter().getCount());
        assertTrue(picker.isFinishing());
        assertEquals(1, MyApplication.audioSelected);
        assertEquals(TONE, MyApplication.audioPath);

        assertEquals("Tone", text(editor, R.id.audio_name));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.toolbar_create).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lnr_audio_select).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.lnr_imgbtnadd).getVisibility());
        // The audio bar's right edge is the tone's 2000 ms from its MediaInfo.
        assertEquals(2000, editor.audioSeekBar.getRightProgress());
        assertEquals("00:02", text(editor, R.id.tvEndAudio));

        // Picking again, through the other add button, frees the first player.
        MediaPlayer first = editor.audioPlayer;
        pickAudio(editor, 1);
        // END is the state release() leaves a ShadowMediaPlayer in.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void leavingThePickerResetsTheSelectionAndCloseForgetsTheAudio() {
        AddAudioInVideo editor = openEditor();
        pickAudio(editor, 1);
        // Index -1 leaves by Back, so audioSelected reads 0 when the editor gets the result.
        pickAudio(editor, -1);
        assertEquals("", MyApplication.audioPath);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lnr_imgbtnadd).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.toolbar_create).getVisibility());

        pickAudio(editor, 1);
        // Played, then paused.
        MediaPlayer removed = editor.audioPlayer;
        editor.findViewById(R.id.btnPlayVideo).performClick();
        editor.findViewById(R.id.btnPlayVideo).performClick();
        // Closing while paused must still release the player and clear the selection.
        editor.findViewById(R.id.imgbtn_close).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(removed).getState());
        assertEquals(0, MyApplication.audioSelected);
        assertEquals("", MyApplication.audioPath);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.lnr_imgbtnadd).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.toolbar_create).getVisibility());
    }

    @Test
    public void createSavesTheSliceWithThePickedAudioAndOpensTheShareScreen() throws Exception {
        AddAudioInVideo editor = openEditorWithPreparedVideo();
        // Runs the save task's background work on the calling thread, so the mix is done when the
        // click returns; idle() then delivers onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The mixer can't read a WAV, so nothing is written and the share screen stays shut.
        pickAudio(editor, 2);
        editor.findViewById(R.id.toolbar_create).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No share screen was started for the failed mix.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(editor.getString(R.string.toast_mix_failed), ShadowToast.getTextOfLatestToast());

        pickAudio(editor, 1);
        // One second, one keyframe.
        editor.videoSeekBar.setLeftProgress(1000);
        editor.videoSeekBar.setRightProgress(2000);
        editor.findViewById(R.id.toolbar_create).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A single file shows the failed WAV attempt left nothing behind, as mix deletes its
        // output on failure.
        File[] saved = new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.folder_name)).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Mix_\\d+\\.mp4"));
        Movie movie = MovieCreator.build(saved[0].getPath());
        assertEquals(2, movie.getTracks().size());
        assertEquals(1.0, AudioVideoMixerTest.seconds(AudioVideoMixerTest.track(movie, "vide")), 0.01);
        Track audio = AudioVideoMixerTest.track(movie, "soun");
        // Looser than the video's tolerance: crop keeps every sample that starts before the end,
        // so the audio may run up to one MP3 frame past the second.
        assertEquals(1.0, AudioVideoMixerTest.seconds(audio), 0.05);
        // MPEG-1 audio: the MP3 itself.
        ESDescriptorBox esds = audio.getSampleDescriptionBox().getBoxes(ESDescriptorBox.class, true).get(0);
        // The rewound descriptor was written, so the entry carries the MP3's own type and not an
        // empty one.
        assertEquals(0x6B, esds.getEsDescriptor().getDecoderConfigDescriptor().getObjectTypeIndication());

        IntentForResult share = shadowOf(editor).getNextStartedActivityForResult();
        // 101 tags the share request; its result closes the editor, as the last test shows.
        assertEquals(101, share.requestCode);
        assertEquals(saved[0].getAbsolutePath(), share.intent.getStringExtra("song"));
    }

    @Test
    public void shareSendsTheSavedFileAndLeavingClosesTheEditor() throws Exception {
        // The share screen needs only an existing path, so an empty file stands in for a mix here.
        File saved = new File(Environment.getExternalStorageDirectory(), "AddAudioToVideo/Mix_1.mp4");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        AddAudioInVideo editor = openEditor();
        // The end of a save that wrote the mix at outputPath.
        AddAudioInVideo.outputPath = saved.getPath();
        // Calls the task's last step directly; it reads the static outputPath set above.
        editor.new SaveMixTask().onPostExecute(null);
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();

        ShareActivity1 share = Robolectric.buildActivity(ShareActivity1.class, request.intent).setup().get();
        assertEquals("Mix_1.mp4", text(share, R.id.share_file_name));
        share.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The authority is the package name plus ".provider", as ShareActivity1 builds it.
        assertEquals("content://" + share.getPackageName() + ".provider/external/AddAudioToVideo/Mix_1.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        share.finish();
        // ShareActivity1 set RESULT_OK in onCreate; handing that back makes the editor finish.
        shadowOf(editor).receiveResult(request.intent, shadowOf(share).getResultCode(), null);
        assertTrue(editor.isFinishing());
    }

    /**
     * No prepared callback is sent, so the editor never learns the video's duration here.
     */
    private static AddAudioInVideo openEditor() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAudioInVideo.class).putExtra("song", CLIP);
        return Robolectric.buildActivity(AddAudioInVideo.class, intent).setup().get();
    }

    /** Delivers the video's prepared callback with its player, as the device does. */
    private static AddAudioInVideo openEditorWithPreparedVideo() throws Exception {
        AddAudioInVideo editor = openEditor();
        // Prepared from CLIP, so getDuration returns the 3000 ms registered in setUp.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(CLIP);
        player.prepare();
        // Takes the listener the editor set on its VideoView and calls it with the prepared
        // player.
        shadowOf(editor.videoView).getOnPreparedListener().onPrepared(player);
        return editor;
    }

    /** Opens the picker from the editor, taps its row at index (or leaves it when -1), and hands its result back. */
    private static SelectAudio pickAudio(AddAudioInVideo editor, int index) {
        // Uses whichever add button shows: the first one before any pick, the one in the audio bar
        // after.
        editor.findViewById(editor.addButtonsLayout.getVisibility() == View.VISIBLE ? R.id.imgbtn_add : R.id.imgbtn_otheradd).performClick();
        IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // 102 tags the picker request in both cases.
        assertEquals(102, request.requestCode);
        SelectAudio picker = Robolectric.buildActivity(SelectAudio.class, request.intent).setup().get();
        if (index < 0) {
            picker.onBackPressed();
        } else {
            shadowOf((ListView) picker.findViewById(R.id.audio_list)).performItemClick(index);
        }
        // Both exits of the picker report RESULT_OK; the editor reads the choice from
        // MyApplication.
        shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), null);
        // The player's prepared callback arrives after prepare() returns.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends DOWN at fromX, MOVE to toX and UP at toX, all at the view's vertical middle and one
     * timestamp, through dispatchTouchEvent so onTouchEvent handles them.
     */
    private static void drag(View view, float fromX, float toX) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] xs = {fromX, toX, toX};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(time, time, actions[i], xs[i], view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
