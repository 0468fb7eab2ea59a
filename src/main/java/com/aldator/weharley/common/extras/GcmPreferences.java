/*
 * Defines two string keys, each equal to its constant name in camelCase.
 */
package com.aldator.weharley.common.extras;

public class GcmPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
