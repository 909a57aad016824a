/*
 * Turns a prepared query string into a Volley request and routes the JSON reply to the callback
 * given at construction. GET requests and event posts each create a new queue, which is stopped
 * after the first reply or error; score posts share QueueManager's queue. Score and event requests
 * are tagged with their sender. A finish listener deletes the sender's stored database row once a
 * response has been delivered, which is how replayed items leave the database.
 */
package com.opera.ognsdk.request;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.ResponseCallback;
import com.opera.ognsdk.callback.ScoreCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class VolleyRequester {

    private PostEvent postEvent;
    private ScoreReporter scoreDetails;
    private ResponseCallback<JSONObject> responseCallback = null;
    private ScoreCallback<JSONObject> scoreCallback = null;

    /**
     * Use this constructor for GET and event requests. It leaves scoreCallback null, and the score
     * reply listener calls scoreCallback.
     */
    public VolleyRequester(ResponseCallback<JSONObject> callBack) {
        responseCallback = callBack;
        // Turns off Volley's debug logging globally, every time a requester is built.
        VolleyLog.DEBUG = false;
    }

    public VolleyRequester(ScoreCallback<JSONObject> callBack) {
        scoreCallback = callBack;
        VolleyLog.DEBUG = false;
    }

    private void sendGetRequest(String strUrl, Context context) {

        // Creates a new queue for this one request. The stop call in each listener ends the
        // queue's threads after that request.
        RequestQueue queue = Volley.newRequestQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, strUrl, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        responseCallback.onResponse(response);
                        queue.stop();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error, the callback is not called; only the queue is stopped.
                        queue.stop();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers start from getParams(), which Volley returns as null unless it is
                // overridden. addAuthHeader then builds the map with the ecid entry.
                return addAuthHeader(super.getParams());
            }
        };
        queue.add(jsObjRequest);
    }

    private Map<String, String> addAuthHeader(Map<String, String> headers) throws AuthFailureError {
        if (headers == null) {
            headers = new HashMap<String,String>();
        }
        // The ecid header is always added; for example, with an ECID of "abc", every request
        // carries the header ecid: abc.
        headers.put(RequestParams.ecidParamName, SdkPreferences.getInstance().getEcid());
        return headers;
    }


    /**
     * The listeners read the scoreDetails field rather than the argument, so they see whichever
     * score this requester sent last.
     */
    private synchronized void sendScore(String url, Context context, ScoreReporter scoreObj) {
        scoreDetails = scoreObj;
        // The shared queue is never stopped here, so it stays running for later score posts.
        RequestQueue queue = QueueManager.getInstance(context).getQueue();

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        scoreCallback.onResponse(response,scoreDetails);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { }

                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return addAuthHeader(super.getParams());
            }
        };
        // The tag lets the finish listener pick out this request among the others on the shared
        // queue.
        jsObjRequest.setTag(scoreDetails);
        queue.add(jsObjRequest);

        // A new listener is added on every call and stays on the shared queue, so it runs for
        // every request that later finishes there. The tag check below limits it to its own
        // request.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
            @Override
            public void onRequestFinished(Request<JsonObjectRequest> request) {

                if(scoreDetails.equals(request.getTag())){
                    ScoreReporter obj = (ScoreReporter) request.getTag();
                    int rowId=obj.getRowId();
                    // -1 means the score was not loaded from the database. A stored row is deleted
                    // only after a response was delivered, so posts that fail keep their rows.
                    if(rowId!=-1 && request.hasHadResponseDelivered()){
                        ScoreDatabase scoreDb=new ScoreDatabase(OGN.getAppContext());
                        SQLiteDatabase db = scoreDb.getWritableDatabase();
                        scoreDb.deleteScore(db, rowId);
                    }
                }
            }
        });

    }


    private synchronized void sendEvent(String url, Context context, PostEvent event) {
        postEvent = event;
        // Unlike scores, events use a throwaway queue that is stopped after the reply or error.
        RequestQueue queue = Volley.newRequestQueue(context);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback gets the same object the request was sent for, so a status
                        // 1000 reply resends exactly that event.
                        responseCallback.onResponse(response,postEvent);
                        queue.stop();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) { queue.stop();}

                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return addAuthHeader(super.getParams());
            }
        };
        jsObjRequest.setTag(postEvent);
        queue.add(jsObjRequest);

        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<JsonObjectRequest>() {
            @Override
            public void onRequestFinished(Request<JsonObjectRequest> request) {

                // Same tag check and row delete as for scores, applied to the event table.
                if(postEvent.equals(request.getTag())){
                    PostEvent obj = (PostEvent) request.getTag();
                    int rowId=obj.getRowId();
                    if(rowId!=-1 && request.hasHadResponseDelivered()){
                        ScoreDatabase eventDb=new ScoreDatabase(OGN.getAppContext());
                        SQLiteDatabase db = eventDb.getWritableDatabase();
                        eventDb.deleteEvent(db, rowId);
                    }
                }
            }
        });

    }

    /**
     * The default URL ends in '?', so the result reads like ...OPXDetectSite?&mcc=310&mnc=...
     */
    protected void requestSiteDetect(String params) {
        String url = DetectSiteUrl.getUrl();
        url += "&";
        url += params;
        sendGetRequest(url, OGN.getAppContext());
    }

    protected void requestAccessToken(String params) {
        // Relies on the OPX base URL that SiteDetectRequest saved from an earlier detection reply.
        String url = SdkPreferences.getInstance().getOpxBaseUrl()+"/1.0/OPXGetAccessToken?";
        url +=  params;
        sendGetRequest(url, OGN.getAppContext());

    }

    /**
     * The parameters travel in the URL's query string, as they do for the GET requests.
     */
    protected void postScore(String params, ScoreReporter scoreObj) {
        String url = SdkPreferences.getInstance().getBaseUrl()+"/2.0/OGNPostScore?";
        url +=  params;
        sendScore(url, OGN.getAppContext(),scoreObj);
    }

    protected void postEvent(String params, PostEvent event) {
        String url = SdkPreferences.getInstance().getBaseUrl()+"/2.0/OGNPostEvent?";
        url +=  params;
        sendEvent(url, OGN.getAppContext(), event);
    }

}
