/*
 * Collects device and app details for a registration request and serializes them with JsonHelper.
 * Callers fill the fields through the chained setters and then call toJson. toJson passes eight
 * string values and one integer under fixed keys. Fields that were never set go out as null, and
 * sdkVersion as 0.
 */
package com.aldator.weharley.common.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

public class Register {

    /**
     * The fields are package-private, so classes in this package can read and set them without
     * going through the setters.
     */
    String platform;
    String token;
    String uuidNumber;
    String applicationVersion;
    String deviceModel;
    String manufacturer;
    String systemVersion;
    /**
     * Passed through addInteger rather than addString; its default is 0 when never set.
     */
    int    sdkVersion;
    String registrationId;

    /**
     * The key names are part of the request format. uuidNumber goes out as "uuid", and every other
     * value goes under its field name. The order of the calls is the order in which the helper
     * receives them.
     */
    public JsonNode toJson() {
        JsonHelper jsonHelper = new JsonHelper();

        jsonHelper
                .addString("platform", getPlatform())
                .addString("token", getToken())
                .addString("uuid", getUuidNumber())
                .addString("applicationVersion", getApplicationVersion())
                .addString("deviceModel", getDeviceModel())
                .addString("manufacturer", getManufacturer())
                .addString("systemVersion", getSystemVersion())
                .addInteger("sdkVersion", getSdkVersion())
                .addString("registrationId", getRegistrationId());

        return jsonHelper.getJSON();
    }
    public String getPlatform(){ return this.platform;}
    public Register setPlatform(String platform){
        this.platform = platform;
        return this;
    }
    public String getToken(){ return this.token;}
    public Register setToken(String token){
        this.token = token;
        return this;
    }
    public String getUuidNumber(){ return this.uuidNumber;}
    public Register setUuidNumber(String uuidNumber){
        this.uuidNumber = uuidNumber;
        return this;
    }
    public String getApplicationVersion(){ return this.applicationVersion;}
    public Register setApplicationVersion(String applicationVersion){
        this.applicationVersion = applicationVersion;
        return this;
    }
    public String getDeviceModel(){ return this.deviceModel;}
    public Register setDeviceModel(String deviceModel){
        this.deviceModel = deviceModel;
        return this;
    }
    public String getManufacturer(){ return this.manufacturer;}
    public Register setManufacturer(String manufacturer){
        this.manufacturer = manufacturer;
        return this;
    }
    public String getSystemVersion(){ return this.systemVersion;}
    public Register setSystemVersion(String systemVersion){
        this.systemVersion = systemVersion;
        return this;
    }
    public int getSdkVersion(){ return this.sdkVersion;}
    public Register setSdkVersion(int sdkVersion){
        this.sdkVersion = sdkVersion;
        return this;
    }
    public String getRegistrationId(){ return this.registrationId;}
    public Register setRegistrationId(String registrationId){
        this.registrationId = registrationId;
        return this;
    }
}
