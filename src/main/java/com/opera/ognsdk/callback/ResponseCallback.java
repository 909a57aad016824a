package com.opera.ognsdk.callback;

import com.opera.ognsdk.request.PostEvent;

public interface ResponseCallback<JSONObject> {

    void onResponse(JSONObject response, PostEvent eventObj);

    void onResponse(JSONObject response);

}
