/*
 * JSON reply callback: the plain form serves GET requests, and the PostEvent form serves event
 * posts.
 */
package com.opera.ognsdk.callback;

import com.opera.ognsdk.request.PostEvent;

public interface ResponseCallback<T> {

    void onResponse(T response, PostEvent eventObj);

    void onResponse(T response);

}
