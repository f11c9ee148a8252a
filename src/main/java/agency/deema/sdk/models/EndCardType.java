/*
 * Names three forms an end card can take: iframe, image or HTML.
 */
package agency.deema.sdk.models;

public enum EndCardType {
    IFRAME, IMAGE, HTML
}
