/*
 * Plain holder for a native answer, with a placement id, the ad markup and its price. adm is null
 * and the other fields 0 until set, and no field is checked.
 */
package agency.deema.sdk.models;

/**
 * A native ad as the ad server answers it.
 */
public class SuccessNativeResponse {
    private int placementId;
    private String adm;
    private double pricing_cpm;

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
}
