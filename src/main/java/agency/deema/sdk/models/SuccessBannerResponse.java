/*
 * Plain holder filled with a banner answer. Its fields keep Java defaults until set, so a missing
 * width or height reads as 0 and a missing adm as null.
 */
package agency.deema.sdk.models;

/**
 * A banner ad as the ad server answers it: adm holds its HTML.
 */
public class SuccessBannerResponse {
    private String deal;
    private int placementId;
    private String adm;
    /**
     * Width and height are whole ints with no unit fixed here, and a 0 in either is also what an
     * unset value reads as.
     */
    private int width;
    private int height;
    /**
     * A double, unlike the int bid floor in SendParameter.
     */
    private double pricing_cpm;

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

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public double getPricing_cpm() {
        return pricing_cpm;
    }

    public void setPricing_cpm(double pricing_cpm) {
        this.pricing_cpm = pricing_cpm;
    }
}
