package com.misarel.android.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters for Fetcher.toUrl, kept in insertion order.
 */
public class RequestParams extends LinkedHashMap<String, String> {

    /**
     * Returns the parameters as "name=value" pairs joined by '&', each part URL-encoded.
     */
    public String getEncodedParams() {
        StringBuilder sb = new StringBuilder();

        try {
            for (Map.Entry<String, String> entry : entrySet()) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        return sb.toString();
    }
}
