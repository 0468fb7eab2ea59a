/*
 * Builds a lookup table of countries keyed by name from the countries string-array resource. Each
 * value carries a name, URL, initials and a drawable resource id for the flag. Initialize creates
 * fresh instances and leaves the instance it is called on untouched.
 */
package com.aldator.weharley.common.domain;

import android.content.Context;

import com.aldator.weharley.R;

import java.util.HashMap;

public class Countries {
    String name;
    int flag;
    String initials;
    String url;

    public HashMap<String, Countries> Initialize(Context context){

        String[] region_array = context.getResources().getStringArray(R.array.countries);
        HashMap<String, Countries> countriesByName = new HashMap<>();
        for (String s: region_array) {
            // Each entry must have the form name;url;initials;drawableName. An entry with fewer
            // than four parts throws ArrayIndexOutOfBoundsException, and any extra parts are
            // ignored.
            String[] region = s.split(";");
            Countries countries = new Countries();
            countries.setName(region[0]);
            countries.setUrl(region[1]);
            countries.setInitials(region[2]);
            // getIdentifier returns 0 when no drawable has that name, so a wrong name yields flag
            // 0 rather than an error.
            countries.setFlag(context.getResources().getIdentifier(region[3], "drawable",context.getPackageName()));
            // If a name appears twice, the later entry replaces the earlier one.
            countriesByName.put(region[0], countries);

        }
        return countriesByName;
    }
    public String getName() {
        return name;
    }

    public Countries setName(String name) {
        this.name = name;
        return this;
    }
    public String getUrl() {
        return url;
    }

    public Countries setUrl(String url) {
        this.url = url;
        return this;
    }
    public int getFlag() {
        return flag;
    }

    public Countries setFlag(int flag) {
        this.flag = flag;
        return this;
    }
    public String getInitials() {
        return initials;
    }

    public Countries setInitials(String initials) {
        this.initials = initials;
        return this;
    }
}
