package agency.deema.sdk.models;

/**
 * A VAST resource with its creative type, such as "image/png".
 */
public class VastResource {
    /**
     * Set only by the constructor, with no setter.
     */
    private String creativeType;

    public VastResource(String creativeType) {
        this.creativeType = creativeType;
    }

    public String getCreativeType() {
        return creativeType;
    }
}
