/*
 * Returns a request's answer as a JSON object, or an error string.
 */
package agency.deema.sdk.utils.listeners;

import org.json.JSONObject;

public interface onDeemaResponse {
    void onSuccess(JSONObject jsonObject);

    void onError(String error);
}
