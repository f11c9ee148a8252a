/*
 * Plain holder with one getter and one setter per field and no logic or checks, so every value is
 * stored as given. Each field keeps its Java default until its setter runs: null for the strings
 * and 0 for the numbers. An unset number therefore reads the same as a real zero.
 */
package agency.deema.sdk.models;

/**
 * The values of one ad request, as Parameter gathers them and RequestAPI puts them in the query.
 */
public class SendParameter {
    private String c;
    private String res;
    private String m;
    /**
     * Same int type as the placementId in each success response, so a request's placement can be
     * compared with the answer's directly.
     */
    private int placementId;
    private String ip;
    private String ua;
    private int app;
    private String name;
    private String bundle;
    private String os;
    private String make;
    private String model;
    private int w;
    private int h;
    private String ifa;
    private String hwv;
    private String osv;
    private String macSha1;
    private int js;
    private String carrier;
    private int paid;
    private String ver;
    /**
     * Any string is kept; AppTools.getCountry returns the locale's country code, which is empty
     * for a locale without one.
     */
    private String country;
    /**
     * An int with no range check; AppTools.getGeoType produces 1 when a device location exists and
     * 2 when none does.
     */
    private int geo_type;
    private String city;
    /**
     * Reads 0.0 both when unset and when AppTools.getLat finds no location, so a 0,0 pair can't be
     * told apart from a real point at that spot.
     */
    private double lat;
    private double lon;
    /**
     * An int, matching AppTools.getUTC, which gives whole minutes: for example 210 for a UTC+3:30
     * zone and -300 for UTC-5.
     */
    private int utcOffset;
    /**
     * AppTools.getRegion returns the SIM's country code or an empty string, so this may be empty
     * even when country is set.
     */
    private String region;
    /**
     * Stored as an int, so a fractional floor such as 0.5 can't be held here and must be rounded
     * by the caller first; the responses keep pricing_cpm as a double.
     */
    private int bidfloor;
    /**
     * Null until set, and no format is checked, so whatever string the caller passes is what is
     * kept.
     */
    private String gdprConsent;

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public int getPlacementId() {
        return placementId;
    }

    public void setPlacementId(int placementId) {
        this.placementId = placementId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public int getApp() {
        return app;
    }

    public void setApp(int app) {
        this.app = app;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBundle() {
        return bundle;
    }

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public String getIfa() {
        return ifa;
    }

    public void setIfa(String ifa) {
        this.ifa = ifa;
    }

    public String getHwv() {
        return hwv;
    }

    public void setHwv(String hwv) {
        this.hwv = hwv;
    }

    public String getOsv() {
        return osv;
    }

    public void setOsv(String osv) {
        this.osv = osv;
    }

    public String getMacSha1() {
        return macSha1;
    }

    public void setMacSha1(String macSha1) {
        this.macSha1 = macSha1;
    }

    public int getJs() {
        return js;
    }

    public void setJs(int js) {
        this.js = js;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public int getPaid() {
        return paid;
    }

    public void setPaid(int paid) {
        this.paid = paid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getGeo_type() {
        return geo_type;
    }

    public void setGeo_type(int geo_type) {
        this.geo_type = geo_type;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getBidfloor() {
        return bidfloor;
    }

    public void setBidfloor(int bidfloor) {
        this.bidfloor = bidfloor;
    }

    public String getGdprConsent() {
        return gdprConsent;
    }

    public void setGdprConsent(String gdprConsent) {
        this.gdprConsent = gdprConsent;
    }
}
