/*
 * Hands back a parsed video answer, or the reason it failed.
 */
package agency.deema.sdk.utils.listeners;

import agency.deema.sdk.models.SuccessVideoResponse;

public interface onRequestVideo {
    void onSuccess(SuccessVideoResponse successVideoResponse);

    void onError(String errorReason);
}
