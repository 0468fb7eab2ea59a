/*
 * Carries a user's extra details, namely motherPhase, a birth year and place fields, between a
 * server JSON object and a request body. The JSON constructor reads each key if it is present,
 * defaulting the strings to null and the year to 0. toJson writes the same keys back, so an object
 * that is parsed and then serialized again keeps its key names. The birth year travels under the
 * key dateOfBirth but is held in the year field.
 */
package com.aldator.weharley.common.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    String motherPhase;
    /**
     * Filled from, and written back to, the dateOfBirth key. For example, {"dateOfBirth":1985}
     * gives 1985, and 0 means the key was absent or never set.
     */
    int year;
    String placeId;
    String city;
    String state;
    String country;
    String formattedPlace;

    public UserInfo(){
        return;
    }

    public UserInfo(JSONObject jsonObject){
        try {
            String motherPhase = jsonObject.has("motherPhase") ? jsonObject.getString("motherPhase") : null;
            setMotherPhase(motherPhase);
            // getInt also converts numeric strings, so "1985" gives 1985. A value such as
            // "1985-01-01" throws, which leaves year and every later field at its default while
            // motherPhase is already set.
            int dateOfBirth = jsonObject.has("dateOfBirth") ? jsonObject.getInt("dateOfBirth") : 0;
            setYear(dateOfBirth);
            String placeId = jsonObject.has("placeId") ? jsonObject.getString("placeId") : null;
            setPlaceId(placeId);
            String city = jsonObject.has("city") ? jsonObject.getString("city") : null;
            setCity(city);
            String state = jsonObject.has("state") ? jsonObject.getString("state") : null;
            setState(state);
            String country = jsonObject.has("country") ? jsonObject.getString("country") : null;
            setCountry(country);
            String formattedPlace = jsonObject.has("formattedPlace") ? jsonObject.getString("formattedPlace") : null;
            setFormattedPlace(formattedPlace);

        } catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Mirrors the constructor's keys, sending year back out as dateOfBirth through addInteger.
     */
    public JsonNode toJson() {
        JsonHelper jsonHelper = new JsonHelper();

        jsonHelper
                .addString("motherPhase", getMotherPhase())
                .addInteger("dateOfBirth", getYear())
                .addString("placeId", getPlaceId())
                .addString("city", getCity())
                .addString("state", getState())
                .addString("country", getCountry())
                .addString("formattedPlace", getFormattedPlace());

        return jsonHelper.getJSON();
    }

    /**
     * Named factory for a single object; it wraps the JSON constructor.
     */
    public static UserInfo singleObjectFromJson(JSONObject jsonObject){
        return new UserInfo(jsonObject);
    }
    public String getMotherPhase(){
        return this.motherPhase;
    }
    public UserInfo setMotherPhase(String motherPhase){
        this.motherPhase = motherPhase;
        return  this;
    }
    public int getYear(){
        return this.year;
    }
    public UserInfo setYear(int year){
        this.year = year;
        return this;
    }
    public String getPlaceId(){
        return this.placeId;
    }
    public UserInfo setPlaceId(String placeId){
        this.placeId = placeId;
        return this;
    }
    public String getCity(){
        return  this.city;
    }
    public UserInfo setCity(String city){
        this.city = city;
        return this;
    }
    public String getState(){
        return this.state;
    }
    public UserInfo setState(String state){
        this.state = state;
        return this;
    }
    public String getCountry(){
        return this.country;
    }
    public UserInfo setCountry(String country){
        this.country = country;
        return this;
    }
    public String getFormattedPlace(){
        return this.formattedPlace;
    }
    public UserInfo setFormattedPlace(String formattedPlace){
        this.formattedPlace = formattedPlace;
        return this;
    }
}
