package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.adclass;

import android.app.Application;

public class MyApplication extends Application
{
    // The editor's audio selection, set by the audio picker: 1 when an audio is chosen.
    public static int audioSelected;
    public static String audioPath;
    public static String audioName;
}
