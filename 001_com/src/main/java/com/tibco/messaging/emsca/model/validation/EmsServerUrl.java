/*
 * Normalises EMS server URLs: parse splits a load-balanced URL on '|' and an FT URL on ','. It
 * passes each single URL to TibjmsxURL and rejoins the rebuilt full URLs with the same separators.
 * isValid treats any exception from that process as an invalid URL.
 */
package com.tibco.messaging.emsca.model.validation;

import com.tibco.tibjms.TibjmsxURL;

public class EmsServerUrl {
    public static boolean isFT(String url) {
        return url != null && url.contains(",");
    }

    public static boolean isLoadBalanced(String url) {
        return url != null && url.contains("|");
    }

    private static String parseFTUrl(String url) throws Exception {
        if (!isFT(url)) {
            throw new IllegalArgumentException("Url " + url + " is not FT");
        }

        StringBuilder returnURL = new StringBuilder();

        String[] subUrls = url.split(",");

        for (String subUrl : subUrls) {
            if (returnURL.length() > 0) {
                returnURL.append(",");
            }
            returnURL.append(parseBasicUrl(subUrl));
        }

        return returnURL.toString();
    }

    private static String parseLoadBalanced(String url) throws Exception {
        if (!isLoadBalanced(url)) {
            throw new IllegalArgumentException("Url " + url + " is not Load balanced");
        }

        StringBuilder returnURL = new StringBuilder();

        String[] subUrls = url.split("\\|");
        for (String subUrl : subUrls) {
            if (returnURL.length() > 0) {
                returnURL.append("|");
            }
            if (isFT(subUrl)) {
                returnURL.append(parseFTUrl(subUrl));
            }
            else {
                returnURL.append(parseBasicUrl(subUrl));
            }
        }

        return returnURL.toString();
    }

    private static String parse(String url) throws Exception {
        // Load balancing is tested first because a load-balanced URL can contain commas from FT
        // members, which would otherwise all be split as one FT list.
        if (isLoadBalanced(url)) {
            return parseLoadBalanced(url);
        }
        else if (isFT(url)) {
            return parseFTUrl(url);
        }

        return parseBasicUrl(url);
    }

    private static String parseBasicUrl(String url) throws Exception {
        if (url != null) {
            url = url.trim();
        }
        TibjmsxURL jmsUrl = TibjmsxURL.parse(url);
        return jmsUrl.getFullURL();
    }

    public static boolean isValid(String url) {
        String expanded = null;
        try {
            expanded = expand(url);
            return expanded != null;
        }
        catch (Exception e) {
            return false;
        }
    }

    public static String expand(String url) throws Exception {
        return parse(url);
    }
}
