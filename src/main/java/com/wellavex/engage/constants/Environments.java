package com.wellavex.engage.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Base URLs of the web app (WEBMOBILE) and of the web API (WEBAPI), by env name: R.string.env in
 * lower case.
 */
public class Environments {

    public static final Map<String, String> WEBMOBILE = new HashMap<String, String>();
    public static final Map<String, String> WEBAPI = new HashMap<String, String>();

    static {
        WEBMOBILE.put("prod", "https://webmobile.experientengage.com/");
        WEBAPI.put("prod", "https://mobileservices.experientengage.com");
    }
}
