package com.opera.ognsdk.callback;

import com.opera.ognsdk.request.ScoreReporter;

public interface ScoreCallback<JSONObject> {

    void onResponse(JSONObject response, ScoreReporter scoreDetail);

}
