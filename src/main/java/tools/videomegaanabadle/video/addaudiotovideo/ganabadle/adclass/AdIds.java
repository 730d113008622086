package tools.videomegaanabadle.video.addaudiotovideo.ganabadle.adclass;

/**
 * The app's ad unit ids. There is no ad server here, so the id is plain configuration: the ad
 * SDK's published test unit for interstitials.
 */
public class AdIds
{
    public String getAdMobInter() {
        return "ca-app-pub-3940256099942544/1033173712";
    }
}
