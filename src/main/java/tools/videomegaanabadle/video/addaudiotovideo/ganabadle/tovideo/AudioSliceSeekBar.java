package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.tovideo;

import android.content.Context;
import android.util.AttributeSet;

/** The audio's slice bar: the same bar as the video's. */
public class AudioSliceSeekBar extends VideoSliceSeekBar
{
    public AudioSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
