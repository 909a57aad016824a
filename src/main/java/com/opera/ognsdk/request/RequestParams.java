/*
 * Builds the parameter pairs common to every score and event post: the stored token and site id,
 * app package and version, referrer values, and the send time.
 */
package com.opera.ognsdk.request;

import com.opera.ognsdk.OGN;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

    /**
     * Serves both as a query parameter name in site detection and as the header name
     * VolleyRequester adds to every request.
     */
    public static String ecidParamName="ecid";

    public static List<NameValuePair> buildParams(String timeStamp){
        // Returns a new, mutable list so callers can append Event and AuthString.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("AccessToken", SdkPreferences.getInstance().getAccessToken()));
        params.add(new BasicNameValuePair("SiteID", SdkPreferences.getInstance().getSiteId()));
        params.add(new BasicNameValuePair("AppPackage", OGN.packageName));
        params.add(new BasicNameValuePair("AppVersion", OGN.versionName));
        // These read the pairs InstallReceiver saved. For example, a referrer of
        // "source=play::target=" plus this app's package gives UTMSource=play, and keys that are
        // absent send empty values.
        params.add(new BasicNameValuePair("UTMSource", SdkPreferences.getInstance().getPreference("source", "")));
        params.add(new BasicNameValuePair("UTMCampaign", SdkPreferences.getInstance().getPreference("campaign", "")));
        params.add(new BasicNameValuePair("CustomParam1", SdkPreferences.getInstance().getPreference("p1", "")));
        params.add(new BasicNameValuePair("CustomParam2", SdkPreferences.getInstance().getPreference("p2", "")));
        params.add(new BasicNameValuePair("CurrentTime",timeStamp));
        return params;
    }

}
