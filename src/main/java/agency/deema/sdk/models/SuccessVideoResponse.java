/*
 * Plain holder for a video answer, with no check in any setter. It is Serializable, so it can be
 * placed in an Intent or written to a file whole.
 */
package agency.deema.sdk.models;

import java.io.Serializable;

/**
 * A video ad as the ad server answers it: adm holds the VAST document.
 */
public class SuccessVideoResponse implements Serializable {
    private String deal;
    private int placementId;
    private String adm;
    private double pricing_cpm;
    /**
     * When passed to DeemaPlayer.loadVideoWithData as isSkip and skipmin, a true skip makes the
     * skip button appear skipmin seconds after the video is first prepared; for example, 5 gives
     * 5000 ms.
     */
    private boolean skip;
    private int skipmin;

    public String getDeal() {
        return deal;
    }

    public void setDeal(String deal) {
        this.deal = deal;
    }

    public int getPlacementId() {
        return placementId;
    }

    public void setPlacementId(int placementId) {
        this.placementId = placementId;
    }

    public String getAdm() {
        return adm;
    }

    public void setAdm(String adm) {
        this.adm = adm;
    }

    public double getPricing_cpm() {
        return pricing_cpm;
    }

    public void setPricing_cpm(double pricing_cpm) {
        this.pricing_cpm = pricing_cpm;
    }

    public boolean getSkip() {
        return skip;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public int getSkipmin() {
        return skipmin;
    }

    public void setSkipmin(int skipmin) {
        this.skipmin = skipmin;
    }
}
