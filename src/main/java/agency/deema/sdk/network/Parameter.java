/*
 * Collects the device, app and location values an ad request needs into a SendParameter and passes
 * it to an onParameterResponse listener. getParameter stores the request settings, then starts
 * GetPhoneInfo with this object as its listener. GetPhoneInfo answers through onFinish with the
 * advertising id and public IP, or through onError. onFinish fills the remaining values from
 * AppTools and forwards the result.
 */
package agency.deema.sdk.network;

import agency.deema.sdk.models.SendParameter;
import agency.deema.sdk.utils.listeners.onParameterResponse;
import agency.deema.sdk.utils.tools.AppTools;
import agency.deema.sdk.utils.tools.GetDeviceInfoListener;
import agency.deema.sdk.utils.tools.GetPhoneInfo;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

public class Parameter implements GetDeviceInfoListener {

    private Activity activity;
    private Context context;
    private String placementId = null;
    private onParameterResponse parameterResponse;
    /**
     * Request type code; this default is replaced by every getParameter call.
     */
    private String cType = "b";
    private JSONObject jsonObject = new JSONObject();

    /**
     * The fields are stored before GetPhoneInfo is created because onFinish reads them when it
     * reports back.
     */
    public void getParameter(Activity activity, Context context, String placementId, String cType, onParameterResponse parameterResponse) {
        this.context = context;
        this.placementId = placementId;
        this.parameterResponse = parameterResponse;
        this.activity = activity;
        this.cType = cType;
        //get advertising id and public ip
        new GetPhoneInfo(context, this);
    }

    @Override
    public void onFinish(String advertiseId, String publicIpAddress) {
        SendParameter sendParameter = new SendParameter();
        sendParameter.setC(cType); //string
        sendParameter.setRes("json"); //string
        sendParameter.setM("api"); //string
        // placementId must be a decimal integer: surrounding spaces are trimmed, so " 42 " becomes
        // 42, while "abc" throws NumberFormatException out of onFinish.
        sendParameter.setPlacementId(Integer.parseInt(placementId.trim())); //int
        sendParameter.setIp(publicIpAddress); //string
        sendParameter.setUa("okhttp"); //string
        sendParameter.setApp(1);//int
        sendParameter.setName(AppTools.getApplicationName(context));
        sendParameter.setBundle(AppTools.getApplicationPackageName(context));
        sendParameter.setOs("android");//string
        sendParameter.setMake(AppTools.getDeviceMake());
        sendParameter.setModel(AppTools.getDeviceModel());
        sendParameter.setW(AppTools.getDeviceWidth(context));
        sendParameter.setH(AppTools.getDeviceHeight(context));
        sendParameter.setIfa(advertiseId); //string
        sendParameter.setHwv(AppTools.getDeviceID());
        sendParameter.setOsv(AppTools.getOsVersion());
        sendParameter.setMacSha1(AppTools.getMacAddress());
        sendParameter.setJs(0); //int
        sendParameter.setCarrier(AppTools.getSimOperatorName(context));
        sendParameter.setPaid(0);//int
        sendParameter.setVer(AppTools.getAppVersion(context));
        sendParameter.setCountry(AppTools.getCountry());
        sendParameter.setGeo_type(AppTools.getGeoType(activity));
        // City is always sent empty, and the bid floor, paid and js flags are fixed at 0.
        sendParameter.setCity(""); //string
        sendParameter.setLat(AppTools.getLat(activity));
        sendParameter.setLon(AppTools.getLon(activity));
        sendParameter.setUtcOffset(AppTools.getUTC());
        sendParameter.setRegion(AppTools.getRegion(context));
        sendParameter.setBidfloor(0); //int
        sendParameter.setGdprConsent("ALL"); //string

        onParameter(sendParameter);
    }

    @Override
    public void onError(String message) {
        parameterResponse.onError(message);
    }

    private void onParameter(SendParameter sendParameter) {
        // With no listener set, the finished parameters are dropped silently.
        if (parameterResponse != null) {
            parameterResponse.processFinish(sendParameter);
        }
    }
}
