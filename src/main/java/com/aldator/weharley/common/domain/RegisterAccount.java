/*
 * Holds sign-up form values and turns them into a request body through toJson, with the username
 * sent under the key "name". Setters return the instance, so a form can be copied field by field
 * in one chain.
 */
package com.aldator.weharley.common.domain;

import com.fasterxml.jackson.databind.JsonNode;
import com.aldator.weharley.common.domain.json.JsonHelper;

public class RegisterAccount {

    String email;
    String password;
    String confirmPassword;
    String username;

    /**
     * All four values, confirmPassword included, are passed as they are. This method does not
     * compare password with confirmPassword and does not check for null.
     */
    public JsonNode toJson() {
        JsonHelper jsonHelper = new JsonHelper();

        jsonHelper
                .addString("name", getUserName())
                .addString("email", getEmail())
                .addString("password", getPassword())
                .addString("confirmPassword", getConfirmPassword());

        return jsonHelper.getJSON();
    }
    public String getUserName(){ return this.username ; }
    public RegisterAccount setUserName(String username){
        this.username = username;
        return this;
    }
    public String getEmail(){ return this.email; }
    public RegisterAccount setEmail(String email){
        this.email = email;
        return this;
    }
    public String getPassword(){  return this.password; }
    public RegisterAccount setPassword(String password){
        this.password = password;
        return this;
    }
    public String getConfirmPassword(){  return this.confirmPassword; }
    public RegisterAccount setConfirmPassword(String confirmPassword){
        this.confirmPassword = confirmPassword;
        return this;
    }
}
