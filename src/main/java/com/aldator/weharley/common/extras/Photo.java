package com.aldator.weharley.common.extras;

/**
 * One size of a post's photo: its address and its type.
 */
public class Photo {

    private String url;
    private String type;

    public String getUrl() {
        return url;
    }

    /**
     * The setters return this so a Photo can be built in one chained expression.
     */
    public Photo setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getType() {
        return type;
    }

    public Photo setType(String type) {
        this.type = type;
        return this;
    }
}
