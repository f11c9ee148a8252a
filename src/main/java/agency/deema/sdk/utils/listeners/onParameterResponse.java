/*
 * Delivers the gathered SendParameter once it is ready, or an error message instead.
 */
package agency.deema.sdk.utils.listeners;

import agency.deema.sdk.models.SendParameter;

public interface onParameterResponse {
    void processFinish(SendParameter sendParameter);

    void onError(String error);
}
