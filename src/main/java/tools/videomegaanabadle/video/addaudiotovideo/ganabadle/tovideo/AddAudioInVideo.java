/*
 * Lets the user play a video, mark a time slice of it with a two-thumb seek bar, pick an audio
 * file in SelectAudio, trim that audio, and write a mixed MP4 to external storage before opening a
 * share screen. The slice times and video path live in mixData; the picked audio's name, path and
 * a picked flag live in static fields of MyApplication, which both this screen and the picker read
 * and reset. A MediaPlayer plays the audio beside the VideoView, and PlaybackSyncHandler polls
 * both every 50 ms to move the seek bars and stop at the slice's right edge. The create button
 * runs SaveMixTask, which converts the slice to whole seconds, hands it to mixer.MixSettings,
 * calls the mixer off the main thread and opens ShareActivity1 on success.
 */
package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.tovideo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.R;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.activity.LauncherActivity;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.activity.ShareActivity1;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.adclass.MyApplication;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.audiofile.CursorUtils;
import tools.videomegaanabadle.video.addaudiotovideo.ganabadle.audiofile.SelectAudio;

public class AddAudioInVideo extends AppCompatActivity
{
    Context context;
    TextView audioNameText;
    TextView endAudioText;
    private TextView leftPointerText;
    private TextView rightPointerText;
    private InterstitialAd interstitialAd;
    TextView fileNameText;
    AudioSliceSeekBar audioSeekBar;
    LinearLayout addButtonsLayout;
    LinearLayout addAudioButtonLayout;
    LinearLayout audioSelectLayout;
    ImageView backButton;
    ImageView closeButton;
    MediaPlayer audioPlayer;
    ImageView createButton;
    ImageView otherAddButton;
    ImageView playButton;
    TextView startAudioText;
    VideoView videoView;
    /**
     * Main-thread handler; shareRunnable removes any pending copies of itself from it before
     * opening the share screen.
     */
    Handler handler = new Handler();
    ProgressDialog dialog = null;
    private MixData mixData;
    private ProgressDialog progressDialog;
    /**
     * Dismisses the dialog if it is showing, opens ShareActivity1 with outputPath under "song" and
     * "state" set to "1", using NEW_TASK and CLEAR_TOP, then shows the interstitial if one is
     * loaded.
     */
    Runnable shareRunnable = new Runnable() {
        @Override
        @SuppressLint("WrongConstant")
        public void run() {
            if (AddAudioInVideo.this.dialog != null && AddAudioInVideo.this.dialog.isShowing()) {
                AddAudioInVideo.this.dialog.dismiss();
            }
            AddAudioInVideo.this.handler.removeCallbacks(AddAudioInVideo.this.shareRunnable);
            Intent intent = new Intent(AddAudioInVideo.this, ShareActivity1.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("song", AddAudioInVideo.outputPath);
            intent.putExtra("state", "1");
            AddAudioInVideo.this.startActivity(intent);
            AddAudioInVideo.this.showAd();
        }
    };
    // Left edge of the video slice at the moment the audio picker was opened
    private static int audioStartPosition;
    /**
     * Written by SaveMixTask on its worker thread, first as the output folder and then as the full
     * .mp4 path, and read afterwards on the main thread by onPostExecute and shareRunnable.
     */
    public static String outputPath;
    private PlaybackSyncHandler playbackHandler;
    VideoSliceSeekBar videoSeekBar;
    /**
     * Follows the user's play/pause taps for the cover image, not the VideoView's own state;
     * toggleVideoPlayback decides from videoView.isPlaying() instead.
     */
    boolean isPlaying;


    /**
     * Runs before onCreate, so mixData is ready there; onCreate may swap it for a retained
     * instance.
     */
    public AddAudioInVideo() {
        this.mixData = new MixData();
        this.playbackHandler = new PlaybackSyncHandler();
        this.isPlaying = false;
    }

    /**
     * Must run before setupVideoListeners, whose listeners use playButton, screenImage, the seek
     * bars and the pointer texts.
     */
    private void initViews() {
        this.leftPointerText = (TextView) findViewById(R.id.left_pointer);
        this.rightPointerText = (TextView) findViewById(R.id.right_pointer);
        this.audioSeekBar = (AudioSliceSeekBar) findViewById(R.id.audioSeekBar);
        this.videoSeekBar = (VideoSliceSeekBar) findViewById(R.id.seekBar1);
        this.videoView = (VideoView) findViewById(R.id.videoView1);
        this.screenImage = (ImageView) findViewById(R.id.ivScreen);
        this.playButton = (ImageView) findViewById(R.id.btnPlayVideo);
        this.startAudioText = (TextView) findViewById(R.id.tvStartAudio);
        this.endAudioText = (TextView) findViewById(R.id.tvEndAudio);
        this.audioNameText = (TextView) findViewById(R.id.audio_name);
    }

    @SuppressLint({"NewApi"})
    public static String formatTimeWithFlag(long duration, boolean b) {
        // Minutes are not wrapped at 60. For 125000 ms, toMinutes gives 2 and toSeconds gives 125,
        // so seconds are 125 - 120 = 5 and the text is "02:05".
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    @SuppressLint({"NewApi"})
    public static String formatTime(long duration) {
        // Same formula; 3723000 ms gives 62 minutes and 3723 - 3720 = 3 seconds, so "62:03", with
        // no hour field.
        return String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
    }

    /**
     * Builds the interstitial from the ad unit id in LauncherActivity.adIds. Closing an ad
     * requests a new one, so the next showAd call can find one loaded.
     */
    private void initAd(Context context) {
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(LauncherActivity.adIds.getAdMobInter());
        this.interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                AddAudioInVideo.this.loadAd();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    /**
     * Wires playback on the VideoView and play button. The listeners are set before setVideoPath
     * so they are in place when preparation finishes.
     */
    private void setupVideoListeners() { this.videoView = (VideoView) findViewById(R.id.videoView1);
        this.videoView.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AddAudioInVideo.this.screenImage.setVisibility(View.VISIBLE);
                AddAudioInVideo.this.playButton.setImageResource(R.drawable.play_btn);
                AddAudioInVideo.this.isPlaying = false;
            }
        });
        this.videoView.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Installed each time the video is prepared; it links the video slice to the
                // pointer texts, mixData and, while audio plays, the audio position.
                AddAudioInVideo.this.videoSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {

                    @Override
                    public void onSeekBarValueChanged(int leftProgress, int rightProgress) {
                        // The video seeks only when the left thumb is held. Dragging the other
                        // thumb changes the range without moving the preview frame.
                        if (AddAudioInVideo.this.videoSeekBar.getSelectedThumb() == VideoSliceSeekBar.LEFT_THUMB) {
                            AddAudioInVideo.this.videoView.seekTo(AddAudioInVideo.this.videoSeekBar.getLeftProgress());
                        }
                        AddAudioInVideo.this.leftPointerText.setText(AddAudioInVideo.formatTimeWithFlag(leftProgress, true));
                        AddAudioInVideo.this.rightPointerText.setText(AddAudioInVideo.formatTimeWithFlag(rightProgress, true));
                        // mixData keeps the slice in milliseconds; SaveMixTask later turns these
                        // into whole seconds.
                        AddAudioInVideo.this.mixData.setStartTime(leftProgress);
                        AddAudioInVideo.this.mixData.setEndTime(rightProgress);
                        // While audio plays, each slice change restarts it from the audio slice's
                        // left edge, so audio and video restart together.
                        if (AddAudioInVideo.this.audioPlayer != null && AddAudioInVideo.this.audioPlayer.isPlaying()) {
                            AddAudioInVideo.this.audioPlayer.seekTo(AddAudioInVideo.this.audioSeekBar.getLeftProgress());
                            AddAudioInVideo.this.audioSeekBar.setPlayingProgress(AddAudioInVideo.this.audioSeekBar.getLeftProgress());
                            AddAudioInVideo.this.audioPlayer.start();
                        }
                    }
                });
                // With no audio picked, the slice resets to the whole video, 0 to duration; after
                // a pick the current slice is kept.
                if (MyApplication.audioSelected != 1) {
                    AddAudioInVideo.this.videoSeekBar.setMaxValue(mediaPlayer.getDuration());
                    AddAudioInVideo.this.videoSeekBar.setLeftProgress(0);
                    AddAudioInVideo.this.videoSeekBar.setRightProgress(mediaPlayer.getDuration());
                    AddAudioInVideo.this.videoSeekBar.setProgressMinDiff(0);
                }
            }
        });
        this.videoView.setVideoPath(this.mixData.getVideoPath());
        this.playButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Audio is started on every tap before the toggle. The toggle then sees it playing
                // and either pauses it or seeks it to the audio slice's left edge, so both tracks
                // move together.
                if (AddAudioInVideo.this.audioPlayer != null) {
                    AddAudioInVideo.this.audioPlayer.start();
                }
                // Only the cover image and the flag change here; the video itself is started or
                // paused by toggleVideoPlayback.
                if (AddAudioInVideo.this.isPlaying) {
                    AddAudioInVideo.this.screenImage.setVisibility(View.VISIBLE);
                    AddAudioInVideo.this.isPlaying = false;
                } else {
                    AddAudioInVideo.this.screenImage.setVisibility(View.GONE);
                    AddAudioInVideo.this.isPlaying = true;
                }
                AddAudioInVideo.this.toggleVideoPlayback();
            }
        });
        // VideoView keeps one completion listener, so this replaces the one set above; after it,
        // completion only restores the play icon.
        this.videoView.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                AddAudioInVideo.this.playButton.setImageResource(R.drawable.play_btn);
            }
        });
    }

    /**
     * Requests only when no ad is loaded, so repeated calls don't replace an ad that is ready.
     */
    private void loadAd() {
        if (this.interstitialAd != null && !this.interstitialAd.isLoaded()) {
            this.interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Chooses by the VideoView's real state. Pausing blocks the video slice, clears its play
     * marker and pauses audio; playing restarts from the slice's left edge rather than the paused
     * spot.
     */
    private void toggleVideoPlayback() {
        if (videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(R.drawable.play_btn);

            videoSeekBar.setSliceBlocked(true);
            videoSeekBar.resetPlayingProgress();

            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.pause();
            }
        } else {
            videoView.seekTo(videoSeekBar.getLeftProgress());
            videoView.start();

            videoSeekBar.setPlayingProgress(videoSeekBar.getLeftProgress());
            // Starts the polling loop that moves the play markers and stops playback at the right
            // edge.
            playbackHandler.scheduleUpdate();

            // Audio is re-synced only if it is already running, which is why the play button
            // starts it first.
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.seekTo(audioSeekBar.getLeftProgress());
                audioSeekBar.setPlayingProgress(audioSeekBar.getLeftProgress());
                audioPlayer.start();
            }

            playButton.setImageResource(R.drawable.pause_btn);
        }
    }


    // Keeps the seek bars in step with playback and stops at the right edge of the slice
    private class PlaybackSyncHandler extends Handler {
        /**
         * Keeps at most one message 0 queued at a time; handleMessage clears it before doing its
         * work.
         */
        private boolean pendingUpdate;
        private Runnable updateRunnable;

        private PlaybackSyncHandler() {
            pendingUpdate = false;
            updateRunnable = new Runnable() {
                @Override
                public void run() {
                    scheduleUpdate();
                }
            };
        }

        /**
         * Entry point for the loop; both the delayed runnable and outside callers go through this
         * guard.
         */
        private void scheduleUpdate() {
            if (!pendingUpdate) {
                pendingUpdate = true;
                sendEmptyMessage(0);
            }
        }

        @Override
        public void handleMessage(Message message) {
            pendingUpdate = false;

            AddAudioInVideo.this.videoSeekBar.setPlayingProgress(AddAudioInVideo.this.videoView.getCurrentPosition());

            if (AddAudioInVideo.this.audioPlayer != null && AddAudioInVideo.this.audioPlayer.isPlaying()) {
                AddAudioInVideo.this.audioSeekBar.setPlayingProgress(AddAudioInVideo.this.audioPlayer.getCurrentPosition());
            }

            if (AddAudioInVideo.this.videoView.isPlaying() &&
                    AddAudioInVideo.this.videoView.getCurrentPosition() < AddAudioInVideo.this.videoSeekBar.getRightProgress()) {
                // Use a Runnable to post the update again after 50ms.
                postDelayed(updateRunnable, 50);
            } else {
                // When we reach the end position, pause and reset UI elements
                if (AddAudioInVideo.this.videoView.isPlaying()) {
                    AddAudioInVideo.this.videoView.pause();
                    AddAudioInVideo.this.playButton.setImageResource(R.drawable.play_btn);
                    AddAudioInVideo.this.playButton.setVisibility(View.VISIBLE);
                    AddAudioInVideo.this.isPlaying = false;
                }

                // Runs in the else branch even when the video had already stopped on its own, so
                // the slice is always unblocked when the loop ends.
                AddAudioInVideo.this.videoSeekBar.setSliceBlocked(false);
                AddAudioInVideo.this.videoSeekBar.resetPlayingProgress();

                // Audio is paused and its slice unblocked only when it was playing at that tick.
                if (AddAudioInVideo.this.audioPlayer != null && AddAudioInVideo.this.audioPlayer.isPlaying()) {
                    AddAudioInVideo.this.audioPlayer.pause();
                    AddAudioInVideo.this.audioSeekBar.setSliceBlocked(false);
                    AddAudioInVideo.this.audioSeekBar.resetPlayingProgress();
                }
            }
        }
    }


    /**
     * Does nothing when no ad is loaded.
     */
    private void showAd() {
        if (this.interstitialAd != null && this.interstitialAd.isLoaded()) {
            this.interstitialAd.show();
        }
    }

    ImageView screenImage;

    /**
     * Finds the newest MediaStore video row whose _data contains the path and puts its MINI_KIND
     * thumbnail into screenImage; with no matching row the image is left unchanged.
     */
    public void loadThumbnail(Context context, String path) {
        String[] projection = new String[]{"_id", "_data", "_display_name", "_size", "duration", "date_added", "album"};
        // The path sits between % wildcards in a LIKE pattern, so any row whose stored path
        // contains it matches, and % or _ inside the path also act as wildcards.
        Cursor cursor = managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "_data  like ?", new String[]{"%" + path + "%"}, " _id DESC");
        if (cursor.moveToFirst()) {
            Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, CursorUtils.getId(cursor));
            cursor.getString(cursor.getColumnIndex("_data"));
            screenImage.setImageBitmap(MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), cursor.getLong(cursor.getColumnIndexOrThrow("_id")), MediaStore.Video.Thumbnails.MINI_KIND, null));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode != 101) {
                if (requestCode == 102) {
                    if (MyApplication.audioSelected == 1) {
                        screenImage.setVisibility(View.VISIBLE);
                        audioSeekBar.resetPlayingProgress();

                        // Shown before loading; each catch below hides it again if the audio can't
                        // be loaded.
                        createButton.setVisibility(View.VISIBLE);
                        // A player left from an earlier pick is freed before a new one takes its
                        // place.
                        if (audioPlayer != null) {
                            audioPlayer.release();
                        }
                        // Each pick gets a new player, which is prepared synchronously from
                        // MyApplication.audioPath.
                        audioPlayer = new MediaPlayer();

                        playButton.setImageResource(R.drawable.play_btn);
                        isPlaying = false;

                        addButtonsLayout.setVisibility(View.GONE);
                        audioSelectLayout.setVisibility(View.VISIBLE);

                        // Each failure is logged and takes the create button away, so no mix runs
                        // with an audio that can't be read. The player then stays unprepared, and
                        // the prepared listener below never sets up the audio seek bar.
                        try {
                            audioNameText.setText(MyApplication.audioName);
                            audioPlayer.setDataSource(MyApplication.audioPath);
                            audioPlayer.prepare();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            createButton.setVisibility(View.GONE);
                        } catch (SecurityException e2) {
                            e2.printStackTrace();
                            createButton.setVisibility(View.GONE);
                        } catch (IllegalStateException e3) {
                            e3.printStackTrace();
                            createButton.setVisibility(View.GONE);
                        } catch (IOException e4) {
                            e4.printStackTrace();
                            createButton.setVisibility(View.GONE);
                        }

                        // On prepare, the audio slice becomes the whole track, 0 to duration, and
                        // its listener keeps the audio position and texts in step with the thumbs.
                        audioPlayer.setOnPreparedListener(new OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                audioSeekBar.setSeekBarChangeListener(new AudioSliceSeekBar.SeekBarChangeListener() {
                                    @Override
                                    public void onSeekBarValueChanged(int leftProgress, int rightProgress) {
                                        if (audioSeekBar.getSelectedThumb() == AudioSliceSeekBar.LEFT_THUMB) {
                                            audioPlayer.seekTo(audioSeekBar.getLeftProgress());
                                        }
                                        startAudioText.setText(formatTimeWithFlag(leftProgress, true));
                                        endAudioText.setText(formatTimeWithFlag(rightProgress, true));

                                        // Moving the audio thumbs while video plays sends the
                                        // video back to its slice's left edge so both restart
                                        // together.
                                        if (videoView != null && videoView.isPlaying()) {
                                            videoView.seekTo(videoSeekBar.getLeftProgress());
                                            videoSeekBar.setPlayingProgress(audioStartPosition);
                                            playbackHandler.scheduleUpdate();
                                        }
                                    }
                                });

                                audioSeekBar.setMaxValue(mp.getDuration());
                                audioSeekBar.setLeftProgress(0);
                                audioSeekBar.setRightProgress(mp.getDuration());
                                audioSeekBar.setProgressMinDiff(0);

                                startAudioText.setText("00:00");
                                try {
                                    endAudioText.setText(formatTime(mp.getDuration()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                        // Replaces the prepared listener from setupVideoListeners. Later prepares
                        // only mute the video's own sound so the picked audio is heard, and no
                        // longer reset the slice or reinstall its listener.
                        videoView.setOnPreparedListener(new OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.setVolume(0.0f, 0.0f);
                            }
                        });

                        // Returning true marks each error handled, so MediaPlayer does not go on
                        // to call a completion listener.
                        audioPlayer.setOnErrorListener(new OnErrorListener() {
                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                return true;
                            }
                        });

                        // Puts the video slice's left edge back to where it was when the picker
                        // opened and starts the polling loop to redraw the markers.
                        if (videoView != null && !videoView.isPlaying()) {
                            videoSeekBar.setLeftProgress(audioStartPosition);
                            videoView.seekTo(videoSeekBar.getLeftProgress());
                            videoSeekBar.setPlayingProgress(audioStartPosition);
                            playbackHandler.scheduleUpdate();
                        }
                    } else {
                        // The picker returned OK without a pick, so the shared selection is
                        // cleared and the add buttons return.
                        playButton.setImageResource(R.drawable.play_btn);
                        isPlaying = false;

                        MyApplication.audioSelected = 0;
                        MyApplication.audioPath = "";

                        createButton.setVisibility(View.GONE);
                        addButtonsLayout.setVisibility(View.VISIBLE);
                        audioSelectLayout.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // The share screen finished with OK, so this screen passes OK on to its caller and
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        }
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MyApplication.audioSelected = 0;
        MyApplication.audioPath = "";

        // The player is stopped if it is playing, and released in any case.
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.stop();
            }
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vid_cropper);

        initAd(this);
        loadAd();

        createButton = (ImageView) findViewById(R.id.toolbar_create);
        backButton = (ImageView) findViewById(R.id.btn_back);
        otherAddButton = (ImageView) findViewById(R.id.imgbtn_otheradd);

        // Clears any pick left in MyApplication by an earlier screen.
        MyApplication.audioSelected = 0;
        MyApplication.audioPath = "";
        isPlaying = false;

        context = this;
        addButtonsLayout = (LinearLayout) findViewById(R.id.lnr_imgbtnadd);
        audioSelectLayout = (LinearLayout) findViewById(R.id.lnr_audio_select);
        addAudioButtonLayout = (LinearLayout) findViewById(R.id.imgbtn_add);
        fileNameText = (TextView) findViewById(R.id.textfilename);

        initViews();

        // A MixData retained as the custom non-configuration instance is reused. Otherwise the
        // launching intent must carry a "song" extra, or this throws.
        MixData savedMixData = (MixData) getLastCustomNonConfigurationInstance();
        if (savedMixData != null) {
            mixData = savedMixData;
        } else {
            Bundle extras = getIntent().getExtras();
            mixData.setVideoPath(extras.getString("song"));
            // The shown name is the last path segment; "/storage/clip.mp4" becomes "clip.mp4".
            String[] splitPath = extras.getString("song").split("/");
            fileNameText.setText(splitPath[splitPath.length - 1]);
        }

        setupVideoListeners();

        addAudioButtonLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the video slice's left edge so onActivityResult can restore it after the
                // picker returns.
                audioStartPosition = videoSeekBar.getLeftProgress();
                Intent intent = new Intent(AddAudioInVideo.this, SelectAudio.class);
                startActivityForResult(intent, 102);
            }
        });

        otherAddButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the add button: records the slice start and opens the picker with code
                // 102.
                audioStartPosition = videoSeekBar.getLeftProgress();
                Intent intent = new Intent(AddAudioInVideo.this, SelectAudio.class);
                startActivityForResult(intent, 102);
            }
        });

        closeButton = (ImageView) findViewById(R.id.imgbtn_close);
        // Drops the picked audio and returns to the add-button layout, pausing the video if it is
        // playing.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                addButtonsLayout.setVisibility(View.VISIBLE);
                audioSelectLayout.setVisibility(View.GONE);
                MyApplication.audioSelected = 0;

                createButton.setVisibility(View.GONE);

                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.play_btn);
                    playButton.setVisibility(View.VISIBLE);
                    isPlaying = false;
                }

                MyApplication.audioPath = "";

                // Same release rule as the back button: a player that is playing is stopped, and
                // any player is freed.
                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    audioPlayer.release();
                    audioPlayer = null;
                }

                if (videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.play_btn);
                }
            }
        });

        // Hidden until a pick loads in onActivityResult.
        createButton.setVisibility(View.GONE);
        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoView != null && videoView.isPlaying()) {
                    videoView.pause();
                    playButton.setImageResource(R.drawable.play_btn);
                }

                if (audioPlayer != null) {
                    audioPlayer.pause();
                }

                // Only a null path is refused here.
                if (MyApplication.audioPath != null) {
                    new SaveMixTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.toast_first_select_audio, Toast.LENGTH_SHORT).show();
                }
            }
        });

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MyApplication.audioSelected = 0;
                MyApplication.audioPath = "";

                if (audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        audioPlayer.stop();
                    }
                    audioPlayer.release();
                    audioPlayer = null;
                }

                finish();
            }
        });

        // Any exception from the thumbnail query is ignored so that onCreate still finishes.
        try {
            loadThumbnail(getApplicationContext(), mixData.getVideoPath());
        } catch (Exception e) {
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            playButton.setImageResource(R.drawable.play_btn);
        }
    }


    /**
     * onPreExecute shows a spinner that can't be cancelled, doInBackground builds the output path
     * and runs the mixer, and onPostExecute checks for the file and opens the share screen.
     */
    class SaveMixTask extends AsyncTask<String,String,String> {

        @Override
        protected String doInBackground(String... strings) {
            // The output folder sits under the external storage root, named by the folder_name
            // string, and is created when missing.
            outputPath = Environment.getExternalStorageDirectory().getAbsoluteFile() +
                    "/" + getResources().getString(R.string.folder_name);
            File outputDir = new File(outputPath);
            if (!outputDir.exists())
                outputDir.mkdirs();

            // The millisecond timestamp gives each mix its own file name.
            outputPath = outputDir.getAbsolutePath() +
                    "/Mix_" + System.currentTimeMillis() + ".mp4";

            // Integer division drops the milliseconds: a slice of 1500 to 12900 ms becomes start 1
            // and end 12, so outputDuration is 11 seconds.
            int mVideoRealStartValue = mixData.getStartTime() / 1000;
            int mVideoEndValue = mixData.getEndTime() / 1000;
            // The audio starts at its slice's left edge, also cut down to whole seconds; 0 is used
            // when there is no audio seek bar.
            int mAudioStartValue = audioSeekBar != null ? audioSeekBar
                    .getLeftProgress() : 0;
            mAudioStartValue /= 1000;

            String videoPath = mixData.getVideoPath();
            String audioPath = MyApplication.audioPath;
            // The trim values go to static fields on mixer.MixSettings, which are set on this
            // thread before mix is called.
            mixer.MixSettings.videoStart = mVideoRealStartValue;
            mixer.MixSettings.videoEnd = mVideoEndValue;
            mixer.MixSettings.audioStart = mAudioStartValue;
            // The output lasts as long as the video slice.
            mixer.MixSettings.outputDuration = mVideoEndValue - mVideoRealStartValue;
            mixer.AudioVideoMixer.mix(videoPath, audioPath, outputPath);

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The dialog is closed before the result is checked, so it never stays on screen after
            // the task.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException exception) {
                    progressDialog.dismiss();
                }
            }
            // The mixer leaves no file when it fails, so there is nothing to share.
            if (!new File(outputPath).exists()) {
                Toast.makeText(getApplicationContext(), R.string.toast_mix_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Opened with request code 101 so that its OK result also closes this screen.
            Intent newIntent = new Intent(getApplicationContext(), ShareActivity1.class).putExtra("isMP3", 0).putExtra("song", outputPath);
            // Request code 101 comes back through onActivityResult, which on RESULT_OK finishes
            // this screen too.
            startActivityForResult(newIntent, 101);
            // Shows a loaded interstitial over the share screen, if one is ready.
            showAd();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in a field so that onPostExecute can dismiss it.
            progressDialog = new ProgressDialog(AddAudioInVideo.this);
            progressDialog.setMessage(getResources().getString(R.string.pd_adding_mp3));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.getWindow().setGravity(Gravity.CENTER);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }
    }

}
