package mixer;

/** What AudioVideoMixer.mix cuts, in whole seconds; the editor sets them before each mix. */
public class MixSettings
{
    public static int videoStart;
    public static int videoEnd;
    public static int audioStart;
    public static int outputDuration;
}
