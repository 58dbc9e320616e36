package com.zalvitro.androidreader.support;

import org.json.JSONObject;

/**
 * Reads one option entry from a JSON object. Missing fields become an empty string or false
 * through the opt getters.
 */
public class ConfigOption {

    private String code;
    private String name;
    private Boolean isDefault;
    private Boolean containsAll;

    public ConfigOption(JSONObject configInfo)
    {
        code = configInfo.optString("code");
        name = configInfo.optString("name");
        isDefault = configInfo.optBoolean("default");
        containsAll = configInfo.optBoolean("containsAll");
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Boolean getDefault() {
        return isDefault;
    }

    public Boolean getContainsAll() {
        return containsAll;
    }
}
