/*
 * Hands back a parsed native answer, or the reason it failed.
 */
package agency.deema.sdk.utils.listeners;

import agency.deema.sdk.models.SuccessNativeResponse;

public interface onRequestNative {
    void onSuccess(SuccessNativeResponse successNativeResponse);

    void onError(String errorReason);
}
