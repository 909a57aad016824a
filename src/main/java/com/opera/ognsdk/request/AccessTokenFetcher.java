/*
 * Requests an access token from the OPX base URL that site detection stored. It sends the site id,
 * app key, secret, device id and ECID as a query string. The reply handler stores the token on
 * success and clears OGN.busy on every path, which releases the threads waiting to post scores and
 * events.
 */
package com.opera.ognsdk.request;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

class AccessTokenFetcher implements ResponseCallback<JSONObject> {


    VolleyRequester requester;

    public AccessTokenFetcher() {
    }

    protected void fetch() {
        // Generating query param string
        List<NameValuePair> params = new ArrayList<>();

        // When no site id has been stored yet, SiteID falls back to the ECID.
        if(StringUtils.isBlank(SdkPreferences.getInstance().getSiteId())) {
            params.add(new BasicNameValuePair("SiteID", SdkPreferences.getInstance().getEcid()));
        } else {
            params.add(new BasicNameValuePair("SiteID", SdkPreferences.getInstance().getSiteId()));
        }
        params.add(new BasicNameValuePair("AppKey", OGN.getKey()));
        params.add(new BasicNameValuePair("AppSecret", OGN.getValue()));
        params.add(new BasicNameValuePair("DeviceID", OGN.getAdId()));
        params.add(new BasicNameValuePair("ECID", SdkPreferences.getInstance().getEcid()));

        // Pairs are URL-encoded in insertion order; for example, an AppKey of "a b" is sent as
        // AppKey=a+b.
        String paramString = URLEncodedUtils.format(params, "utf-8");

        requester = new VolleyRequester(this);
        requester.requestAccessToken(paramString);
    }

    @Override
    public void onResponse(JSONObject data) {
        try {
            int statusCode = data.getInt("StatusCode");
            // Only code 0 stores a new token; code 155 and any other code keep the old one. Every
            // case, and a JSON error, clears busy, so waiting posts resume either way with
            // whatever token is stored.
            switch (statusCode) {
                case 0:
                    String accessToken = data.getString("AccessToken");
                    SdkPreferences.getInstance().setAccessToken(accessToken);
                    OGN.busy=false;
                    break;
                case 155:
                    OGN.busy=false;
                    break;

                default:
                    OGN.busy=false;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            OGN.busy=false;
        }
    }

    @Override
    public void onResponse(JSONObject response, PostEvent eventObj) {
        //nothing
    }

}
