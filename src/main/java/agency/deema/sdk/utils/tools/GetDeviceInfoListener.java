/*
 * Receives the advertising id and public IP together, or an error message.
 */
package agency.deema.sdk.utils.tools;

public interface GetDeviceInfoListener {
    void onFinish(String advertiseId, String publicIpAddress);

    void onError(String message);
}
