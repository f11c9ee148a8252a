/*
 * Carries four strings from the app to DeemaPlayerActivity inside an Intent extra, which is why it
 * is Serializable. The activity uses the title and description as the dialog's heading and
 * message, and the two button texts for ending the ad or resuming it.
 */
package agency.deema.sdk;

import java.io.Serializable;

/**
 * The texts of the dialog that asks before an ad is skipped.
 */
public class DialogConfig implements Serializable {
    private String title;
    private String description;
    private String okButtonText;
    private String cancelButtonText;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOkButtonText() {
        return okButtonText;
    }

    public void setOkButtonText(String okButtonText) {
        this.okButtonText = okButtonText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public void setCancelButtonText(String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
    }
}
