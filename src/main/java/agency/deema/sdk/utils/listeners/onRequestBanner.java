/*
 * Hands back a parsed banner answer, or the reason it failed.
 */
package agency.deema.sdk.utils.listeners;

import agency.deema.sdk.models.SuccessBannerResponse;

public interface onRequestBanner {
    void onSuccess(SuccessBannerResponse successBannerResponse);

    void onError(String errorReason);
}
