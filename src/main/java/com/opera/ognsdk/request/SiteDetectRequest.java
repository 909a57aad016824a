/*
 * First step of the SDK's network chain: asks the detect-site service which site serves this
 * device, sending mcc, mnc and ECID. The reply supplies the OPX, OSS and OGN base URLs and the
 * site id, which are saved in SdkPreferences for the token, score and event requests. The reply
 * handler then starts the access token fetch.
 */
package com.opera.ognsdk.request;

import com.opera.ognsdk.callback.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class  SiteDetectRequest implements ResponseCallback<JSONObject> {

    VolleyRequester requester;
    AccessTokenFetcher accessTokenFetcher;

    private String opxBaseUrl= "",ossBaseUrl="",ognBaseUrl="",statusCode="",reason="",siteId="",siteName="";

    public  void detectSite(String mcc, String mnc) {

        // Generating query param string
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mcc", mcc));
        params.add(new BasicNameValuePair("mnc", mnc));
        params.add(new BasicNameValuePair(RequestParams.ecidParamName, SdkPreferences.getInstance().getEcid()));

        String paramString = URLEncodedUtils.format(params, "utf-8");

        requester = new VolleyRequester(this);
        requester.requestSiteDetect(paramString);
    }

    @Override
    public void onResponse(JSONObject data) {
        // Keys are read in this order. A missing key throws JSONException, so the values after it
        // are not saved and no token is requested.
        try {
            opxBaseUrl=data.getString("OPXBaseURL");
            SdkPreferences.getInstance().setOpxBaseUrl(opxBaseUrl);

            ossBaseUrl=data.getString("OSSBaseURL");
            SdkPreferences.getInstance().setOssBaseUrl(ossBaseUrl);

            ognBaseUrl=data.getString("OGNBaseURL");
            SdkPreferences.getInstance().setBaseUrl(ognBaseUrl);

            statusCode=data.getString("StatusCode");
            reason=data.getString("Reason");
            siteId=data.getString("SiteID");
            SdkPreferences.getInstance().setSiteId(siteId);

            siteName=data.getString("SiteName");

            // Runs only after the whole reply has been parsed, so the token request uses the OPX
            // base URL just saved.
            fetchAccessToken();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * PostEvent also calls this to refresh the token without a new site detection. A fresh fetcher
     * is built on each call.
     */
    protected void fetchAccessToken() {
        accessTokenFetcher = new AccessTokenFetcher();
        accessTokenFetcher.fetch();
    }

    @Override
    public void onResponse(JSONObject response, PostEvent eventObj) {
        //nothing
    }
}
