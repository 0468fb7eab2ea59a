/*
 * Groups integer constants into nested classes by topic: request settings, and numeric action
 * codes for groups, comments and posts.
 */
package com.aldator.weharley.common.domain.business;

public class CONSTANTS {

    public static class REQUEST {
        public static final int TIMEOUT_LONG = 30000;
        public static final int WAIT = 1000;
        public static final int LIMIT = 10;
        public static final int TIMEOUT_SHORT = 30000;
        public static final int NUMBER_OF_TRIES = 5;
        public static final int UPDATE_INTERVAL = 60000;
        public static  final int MAINTENANCE_TOAST_LENGTH = 2;
    }

    /**
     * Action codes are unique only within their own nested class: the value 1 means LEAVE here,
     * EDIT in COMMENT_ACTION and CREATE in POST_ACTION, so a code can't be read without knowing
     * its class.
     */
    public static class GROUP_ACTION {
        public static final int LEAVE = 1;
        public static final int CREATE = 2;
    }
    public static class COMMENT_ACTION {
        public static final int EDIT = 1;
    }

    public static class POST_ACTION {
        public static final int CREATE = 1;
        public static final int DELETE = 2;
        public static final int EDIT = 3;
    }
}
