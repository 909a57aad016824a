/*
 * Receives a score post's JSON reply together with the ScoreReporter that sent it.
 */
package com.opera.ognsdk.callback;

import com.opera.ognsdk.request.ScoreReporter;

public interface ScoreCallback<T> {

    void onResponse(T response, ScoreReporter scoreDetail);

}
