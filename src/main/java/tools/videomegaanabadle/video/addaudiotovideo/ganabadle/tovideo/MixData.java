/*
 * Holds a video path and its slice bounds in milliseconds. The setters store values as given, with
 * no check that start lies before end or inside the video.
 */
package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.tovideo;

/** The video to mix and its slice, start and end in milliseconds. */
public class MixData
{
    private String videoPath;
    private int startTime;
    private int endTime;

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }
}
