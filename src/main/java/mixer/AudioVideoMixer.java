package mixer;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultFragmenterImpl;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.authoring.tracks.MP3TrackImpl;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Writes a video's slice with another audio in place of its own sound, as set in MixSettings. */
public class AudioVideoMixer
{
    /**
     * Writes an MP4 at outputPath: the video track of videoPath from MixSettings.videoStart to
     * videoEnd, and the audio of audioPath from audioStart for outputDuration seconds or to its
     * end. A failure is printed and leaves no output file.
     */
    public static void mix(String videoPath, String audioPath, String outputPath) {
        Movie output = new Movie();
        try {
            for (Track track : movie(videoPath).getTracks()) {
                if ("vide".equals(track.getHandler())) {
                    output.addTrack(crop(track, MixSettings.videoStart, MixSettings.videoEnd));
                }
            }
            Track audio = audioPath.toLowerCase().endsWith(".mp3") ? mp3Track(audioPath) : soundTrack(audioPath);
            output.addTrack(crop(audio, MixSettings.audioStart, MixSettings.audioStart + MixSettings.outputDuration));

            DefaultMp4Builder builder = new DefaultMp4Builder();
            // The default fragmenter drops a video track that holds one sync sample and lasts 1 s
            // or less.
            builder.setFragmenter(new DefaultFragmenterImpl(2));
            Container container = builder.build(output);
            FileOutputStream outputStream = new FileOutputStream(outputPath);
            try {
                container.writeContainer(outputStream.getChannel());
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new File(outputPath).delete();
        } finally {
            for (Track track : output.getTracks()) {
                try {
                    track.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The samples from startSeconds to endSeconds (or the track's end). The start moves back to
     * the sync sample at or before startSeconds, so a cut video still decodes.
     */
    private static Track crop(Track track, double startSeconds, double endSeconds) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        // Sample numbers from 1, or null when every sample is a sync sample.
        long[] syncSamples = track.getSyncSamples();
        int startSample = 0;
        int endSample = 0;
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            if (time <= startSeconds * timescale
                    && (syncSamples == null || Arrays.binarySearch(syncSamples, i + 1) >= 0)) {
                startSample = i;
            }
            if (time < endSeconds * timescale) {
                endSample = i + 1;
            }
            time += durations[i];
        }
        return new CroppedTrack(track, startSample, Math.max(startSample, endSample));
    }

    /** MovieCreator reads an MP4, which opens with an ftyp box, and would hang on other files. */
    private static Movie movie(String path) throws IOException {
        DataSource dataSource = new FileDataSourceImpl(path);
        ByteBuffer header = ByteBuffer.allocate(8);
        dataSource.read(header);
        if (header.getInt(4) != 0x66747970) {
            dataSource.close();
            throw new IOException("Not an MP4 file: " + path);
        }
        dataSource.position(0);
        return MovieCreator.build(dataSource);
    }

    private static Track mp3Track(String audioPath) throws IOException {
        DataSource dataSource = new FileDataSourceImpl(audioPath);
        // MP3TrackImpl reads frames from the current position and stops at a leading ID3v2 tag.
        ByteBuffer header = ByteBuffer.allocate(10);
        dataSource.read(header);
        long start = 0;
        if (header.get(0) == 'I' && header.get(1) == 'D' && header.get(2) == '3') {
            // A synchsafe size (7 bits a byte) after the 10-byte header, and a 10-byte footer
            // when its flag is set.
            start = 10 + ((header.get(6) & 0x7f) << 21 | (header.get(7) & 0x7f) << 14
                    | (header.get(8) & 0x7f) << 7 | (header.get(9) & 0x7f))
                    + ((header.get(5) & 0x10) != 0 ? 10 : 0);
        }
        dataSource.position(start);
        MP3TrackImpl track = new MP3TrackImpl(dataSource);
        // The track leaves its descriptor's buffer at its end, so it would be written empty and
        // players would take the track for AAC.
        for (ESDescriptorBox esds : track.getSampleDescriptionBox().getBoxes(ESDescriptorBox.class, true)) {
            esds.getData().rewind();
        }
        return track;
    }

    private static Track soundTrack(String audioPath) throws IOException {
        for (Track track : movie(audioPath).getTracks()) {
            if ("soun".equals(track.getHandler())) {
                return track;
            }
        }
        throw new IOException("No audio track in " + audioPath);
    }
}
