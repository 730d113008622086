/*
 * Runs AudioVideoMixer.mix on media files under a temporary folder and reads the written file back
 * with MovieCreator to check its tracks, their durations and the audio's sample entry, then checks
 * that a failed mix leaves no file. track and seconds are public so the editor's tests reuse them.
 */
package mixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class AudioVideoMixerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void anM4aShorterThanTheOutputIsMixedAndAMissingInputLeavesNoFile() throws IOException {
        File output = new File(folder.getRoot(), "mix.mp4");
        // MixSettings is static, so these values stay set for anything that runs after this test
        // in the same JVM.
        MixSettings.videoStart = 1;
        MixSettings.videoEnd = 3;
        MixSettings.audioStart = 0;
        MixSettings.outputDuration = 3;
        AudioVideoMixer.mix("src/test/resources/media/clip.mp4", "src/test/resources/media/short.m4a", output.getPath());

        Movie movie = MovieCreator.build(output.getPath());
        assertEquals(2, movie.getTracks().size());
        // crop moves the start back to a sync sample, so 2.0 holds only when clip.mp4 has one at 1
        // s.
        assertEquals(2.0, seconds(track(movie, "vide")), 0.01);
        // The audio's own second or so, not the three the output may last.
        Track audio = track(movie, "soun");
        assertEquals(1.0, seconds(audio), 0.2);
        // The m4a's own sample entry is carried over unchanged.
        assertEquals("mp4a", audio.getSampleDescriptionBox().getSampleEntry().getType());

        File none = new File(folder.getRoot(), "none.mp4");
        // Opening the absent MP3 throws inside mix, whose catch deletes the output path.
        AudioVideoMixer.mix("src/test/resources/media/clip.mp4", new File(folder.getRoot(), "absent.mp3").getPath(), none.getPath());
        assertFalse(none.exists());
    }

    public static Track track(Movie movie, String handler) {
        for (Track track : movie.getTracks()) {
            if (handler.equals(track.getHandler())) {
                return track;
            }
        }
        // Fails the test with the missing handler named instead of returning null.
        throw new AssertionError("no " + handler + " track");
    }

    public static double seconds(Track track) {
        // Duration in timescale units over the timescale: 88200 at 44100 gives 2.0.
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }
}
