/*
 * Requests one ad of a given type from the ad server and turns the JSON reply into a banner, video
 * or native model. A getResponse call stores its listener and starts the chain: Parameter gathers
 * the device values, addParameterUrl builds the query, HttpTools fetches it on a worker thread,
 * and jsonToModel picks a converter by cType. Listener callbacks therefore run on that worker
 * thread, not the caller's. The listener matching cType must be set, because each converter calls
 * only its own listener.
 */
package agency.deema.sdk.network;

import agency.deema.sdk.models.SendParameter;
import agency.deema.sdk.models.SuccessBannerResponse;
import agency.deema.sdk.models.SuccessNativeResponse;
import agency.deema.sdk.models.SuccessVideoResponse;
import agency.deema.sdk.utils.listeners.onDeemaResponse;
import agency.deema.sdk.utils.listeners.onParameterResponse;
import agency.deema.sdk.utils.listeners.onRequestBanner;
import agency.deema.sdk.utils.listeners.onRequestNative;
import agency.deema.sdk.utils.listeners.onRequestVideo;
import agency.deema.sdk.utils.tools.VastLog;

import android.app.Activity;
import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestAPI {
    // The ad server; the setting deema.base_url points it elsewhere, such as a local server
    private String BASE_URL = System.getProperty("deema.base_url", "https://admin.deema.agency/");
    private String placementId;
    private Context context;
    private Activity activity;
    private onRequestBanner requestBanner;
    private onRequestVideo requestVideo;
    private onRequestNative requestNative;
    /**
     * Ad type code: "b" leads to the banner converter, "v" to video and "n" to native; Parameter
     * also sends it to the server as c.
     */
    private String cType;


    public RequestAPI(Activity activity, Context context, String placementID, String cType) {
        this.activity = activity;
        this.context = context;
        this.placementId = placementID;
        this.cType = cType;
    }

    /**
     * Each getResponse call starts a new request; calling two of them on one instance leaves both
     * listeners set, which changes where errors go.
     */
    public void getResponseBanner(onRequestBanner onRequestBanner) {
        this.requestBanner = onRequestBanner;
        getParameter();
    }

    public void getResponseVideo(onRequestVideo onRequestVideo) {
        this.requestVideo = onRequestVideo;
        getParameter();
    }
    public void getResponseNative(onRequestNative onRequestNative) {
        this.requestNative = onRequestNative;
        getParameter();
    }

    private void getParameter() {
        final Parameter parameter = new Parameter();
        parameter.getParameter(activity, context, placementId, cType, new onParameterResponse() {

            @Override
            public void processFinish(SendParameter sendParameter) {
                HttpTools.httpGetURLDeemaByOkhttp(addParameterUrl(sendParameter), new onDeemaResponse() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // An exception thrown by the converter goes back into HttpTools, which
                        // catches it and calls onError below.
                        jsonToModel(jsonObject, cType);
                    }

                    @Override
                    public void onError(String error) {
                        // Errors go to the first listener that is set, checked in the order
                        // banner, video, native, whatever cType is; a null message produces no
                        // callback.
                        if (error != null) {
                            if (requestBanner != null) {
                                requestBanner.onError(error);
                            } else if (requestVideo != null) {
                                requestVideo.onError(error);
                            } else if (requestNative != null) {
                                requestNative.onError(error);
                            }
                        }
                    }
                });
            }

            // Failures from gathering the device values are routed the same way as request
            // failures.
            @Override
            public void onError(String error) {
                if (error != null) {
                    if (requestBanner != null) {
                        requestBanner.onError(error);
                    } else if (requestVideo != null) {
                        requestVideo.onError(error);
                    } else if (requestNative != null) {
                        requestNative.onError(error);
                    }
                }
            }
        });
    }

    private void jsonToModel(JSONObject jsonObject, String cType) {
        // A cType other than "b", "v" or "n" matches no case, so no listener hears back; a null
        // cType throws NullPointerException here, which reaches onError through HttpTools.
        switch (cType) {
            case "b":
                jsonToModelTypeB(jsonObject);
                break;
            case "v":
                jsonToModelTypeV(jsonObject);
                break;
            case "n":
                jsonToModelTypeN(jsonObject);
                break;
        }

    }

    private void jsonToModelTypeN(JSONObject jsonObject) {
        SuccessNativeResponse successNativeResponse = new SuccessNativeResponse();
        String error = null;
        // getString throws when the key is missing, leaving error null, so a reply counts as a
        // success only when it has no "error" key.
        try {
            error = jsonObject.getString("error");
        } catch (JSONException e) {
        }

        if (error == null) {
            try {
                successNativeResponse.setPlacementId(jsonObject.getInt("placementId"));
                successNativeResponse.setAdm(jsonObject.getString("adm"));
                // The key is "pricing-cpm", with a hyphen; if it is missing or not a number, the
                // whole parse fails into onError.
                successNativeResponse.setPricing_cpm(jsonObject.getDouble("pricing-cpm"));
                requestNative.onSuccess(successNativeResponse);
            } catch (JSONException e) {
                requestNative.onError(e.getMessage());
            }
        } else {
            requestNative.onError(error);
        }
    }

    private void jsonToModelTypeB(JSONObject jsonObject) {
        final SuccessBannerResponse successBannerResponse = new SuccessBannerResponse();
        String error = null;
        try {
            error = jsonObject.getString("error");
        } catch (JSONException e) {
        }

        if (error == null) {
            try {
                // deal is optional: without it the banner is still built, and only an info line is
                // logged.
                successBannerResponse.setDeal(jsonObject.getString("deal"));
            } catch (JSONException e) {
                VastLog.i("Request", "Banner test mode");
            }
            try {
                successBannerResponse.setPlacementId(jsonObject.getInt("placementId"));
                successBannerResponse.setAdm(jsonObject.getString("adm"));
                // width and height are required; if either is missing, the banner is reported as
                // an error even when adm is present.
                successBannerResponse.setWidth(jsonObject.getInt("width"));
                successBannerResponse.setHeight(jsonObject.getInt("height"));
                successBannerResponse.setPricing_cpm(jsonObject.getDouble("pricing-cpm"));
                requestBanner.onSuccess(successBannerResponse);
            } catch (JSONException e) {
                e.printStackTrace();
                requestBanner.onError(e.getMessage());
            }
        } else {
            requestBanner.onError(error);
        }
    }

    private void jsonToModelTypeV(JSONObject jsonObject) {
        SuccessVideoResponse successVideoResponse = new SuccessVideoResponse();
        String error = null;
        try {
            error = jsonObject.getString("error");
        } catch (JSONException e) {
        }
        if (error == null) {
            try {
                successVideoResponse.setDeal(jsonObject.getString("deal"));
            } catch (JSONException e) {
                VastLog.i("Request", "Video test mode");
            }
            try {
                successVideoResponse.setPlacementId(jsonObject.getInt("placementId"));
                successVideoResponse.setAdm(jsonObject.getString("adm"));
                successVideoResponse.setPricing_cpm(jsonObject.getDouble("pricing-cpm"));
                // skip is required: 1 also requires skipmin, 0 turns skipping off, and any other
                // number leaves setSkip uncalled.
                int skip = jsonObject.getInt("skip");
                if (skip == 1) {
                    successVideoResponse.setSkip(true);
                    successVideoResponse.setSkipmin(jsonObject.getInt("skipmin"));
                } else if (skip == 0) {
                    successVideoResponse.setSkip(false);
                }

                requestVideo.onSuccess(successVideoResponse);
            } catch (JSONException e) {
                requestVideo.onError(e.getMessage());
            }
        } else {
            requestVideo.onError(error);
        }
    }

    /**
     * Device and app values are URL-encoded, so a name, carrier or region containing spaces, & or =
     * stays one value. Null getters appear as the text "null".
     */
    private String addParameterUrl(SendParameter sendParameter) {
        String url = BASE_URL;
        if (!url.endsWith("?"))
            url += "?";

        // Values without encode are inserted in their string form, so placementId 42 gives
        // "placementId=42"; the model is sent under the key models.
        String parameterURL = "c=" + sendParameter.getC() +
                "&res=" + sendParameter.getRes() +
                "&m=" + sendParameter.getM() +
                "&placementId=" + sendParameter.getPlacementId() +
                "&ip=" + encode(sendParameter.getIp()) +
                "&ua=" + sendParameter.getUa() +
                "&app=" + sendParameter.getApp() +
                "&name=" + encode(sendParameter.getName()) +
                "&bundle=" + encode(sendParameter.getBundle()) +
                "&os=" + sendParameter.getOs() +
                "&make=" + encode(sendParameter.getMake()) +
                "&models=" + encode(sendParameter.getModel()) +
                "&w=" + sendParameter.getW() +
                "&h=" + sendParameter.getH() +
                "&ifa=" + encode(sendParameter.getIfa()) +
                "&hwv=" + encode(sendParameter.getHwv()) +
                "&osv=" + encode(sendParameter.getOsv()) +
                "&macsha1=" + encode(sendParameter.getMacSha1()) +
                "&js=" + sendParameter.getJs() +
                "&carrier=" + encode(sendParameter.getCarrier()) +
                "&paid=" + sendParameter.getPaid() +
                "&ver=" + encode(sendParameter.getVer()) +
                "&country=" + encode(sendParameter.getCountry()) +
                "&geo_type=" + sendParameter.getGeo_type() +
                "&city=" + encode(sendParameter.getCity()) +
                "&lat=" + sendParameter.getLat() +
                "&lon=" + sendParameter.getLon() +
                "&utcoffset=" + sendParameter.getUtcOffset() +
                "&region=" + encode(sendParameter.getRegion()) +
                "&bidfloor=" + sendParameter.getBidfloor() +
                "&gdpr_consent=" + sendParameter.getGdprConsent();

        url += parameterURL;
        return url;
    }

    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, so "My App" becomes "My+App" and "&" becomes "%26".
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch only rethrows the checked
            // exception as an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
