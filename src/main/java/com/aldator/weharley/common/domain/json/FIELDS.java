/*
 * Holds string keys, grouped by nested class per payload kind: account registration, login, user
 * details, device details, push registration, new groups, messages and posts. Each constant is a
 * compile-time string literal, so a key matches only its exact text, case included. The same key
 * text appears in several groups, such as "email" or "content", yet each is a separate constant
 * and can be changed on its own.
 */
package com.aldator.weharley.common.domain.json;

public class FIELDS {

    /**
     * Private, so only the nested classes here can read it; POST.ID takes its value "id" from
     * here, so changing this changes that key too.
     */
    private static final String DEFAULT_ID = "id";

    public static class REGISTER_ACCOUNT {
        public static final String NAME = "name";
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
        public static final String CONFIRM_PASSWORD = "confirmPassword";
    }

    public static class LOGIN {
        public static final String EMAIL = "email";
        public static final String PASSWORD = "password";
    }

    public static class USERINFO {
        public static final String DATE_OF_BIRTH = "dateOfBirth";
        public static final String MOTHER_PHASE = "motherPhase";
        public static final String CITY = "city";
        public static final String STATE = "state";
        public static final String COUNTRY = "country";
        public static final String WAS_BORN = "wasBorn";
        public static final String FORMATTED_PLACE = "formattedPlace";
        public static final String PLACE_ID = "placeId";
    }

    public static class DEVICE {
        /**
         * The key text is "uuid", not the constant's name.
         */
        public static final String UUID_NUMBER = "uuid";
        public static final String MANUFACTURER = "manufacturer";
        public static final String DEVICE_MODEL = "deviceModel";
        public static final String SYSTEM_VERSION = "systemVersion";
        public static final String APPLICATION_VERSION = "applicationVersion";
        public static final String SDK_VERSION = "sdkVersion";
    }

    public static class REGISTER {
        public static final String REGISTRATION_ID = "registrationId";
        /**
         * The key text is "token", unlike the constant's name.
         */
        public static final String GCM_TOKEN = "token";
        public static final String PLATFORM = "platform";
    }

    public static class NEWGROUP {
        public static final String ISCLOSED = "isClosed";
        public static final String NAME = "name";
        /**
         * The key text is "participants", with no id suffix despite the constant's name.
         */
        public static final String PARTICIPANTS_ID = "participants";
    }

    public static class MESSAGE {
        public static final String CONTENT = "content";
        public static final String FILE = "file";
        public static final String MESSAGE_TYPE = "messageType";
    }

    public static class POST {
        public static final String ID = DEFAULT_ID;
        public static final String USER_ID = "userId";
        public static final String USER_PHOTO = "userPhoto";
        public static final String USER_NAME = "userName";
        /**
         * The key text is "biography", without the user prefix that its neighbouring keys carry.
         */
        public static final String USER_BIOGRAPHY = "biography";
        public static final String CONTENT = "content";
        public static final String FILE = "file";
        public static final String IS_ANONYMOUS = "isAnonymous";
        public static final String POST_TYPE = "postType";
        public static final String TAGS = "tags";
        public static final String TOPICS = "topics";
        public static final String NAME = "name";
    }
}
