// Stand-in for OkGo 3.0.4's com.lzy.okgo.model.HttpHeaders: the request headers that OkGo's requests carry.
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpHeaders {
    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (key != null && value != null) headersMap.put(key, value);
    }
}
