/*
 * Sends one game event, or stores it in ScoreDatabase when it cannot be sent yet. Each send checks
 * the network and the stored access token. With both present, it replays the stored events and
 * then posts itself; each replayed event carries its row id so that VolleyRequester deletes the
 * row once the post is answered. The reply handler treats status 1000 by clearing the token,
 * requesting a new one under OGN.busy, and resending the same event after busy clears.
 */
package com.opera.ognsdk.request;

import android.database.sqlite.SQLiteDatabase;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.ResponseCallback;
import com.opera.ognsdk.common.Event;
import com.opera.ognsdk.util.AuthUtil;
import com.opera.ognsdk.util.NetworkChecker;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class PostEvent implements ResponseCallback<JSONObject>{

    private String eventName="";
    private String timeStamp="";
    /**
     * -1 means the event has no stored row. Only replayed events get a row id, so only their rows
     * are deleted after posting.
     */
    private int rowId=-1;
    VolleyRequester requester;
    private Event eventType;

    public PostEvent(){

    }

    public PostEvent(Event type){
        eventType=type;
        eventName=type.toString();
    }

    /**
     * The timestamp is saved first so that a resend after status 1000 reuses it.
     */
    public void send(String currentTime) {
        setTimeStamp(currentTime);

        if (NetworkChecker.isNetworkAvailable(OGN.getAppContext())) {

            String accessToken=SdkPreferences.getInstance().getAccessToken();

            if(!accessToken.isEmpty() && !accessToken.equals("")){

                ScoreDatabase eventDb=new ScoreDatabase(OGN.getAppContext());
                SQLiteDatabase db = eventDb.getWritableDatabase();
                int count=eventDb.countEvents(db);
                // Stored events are queued before this one, but no request is awaited, so replies
                // may arrive in any order.
                if(count>0){
                    List<PostEvent> eventList=eventDb.getEvents(db);

                    for (PostEvent eventItem : eventList) {
                        // The row is looked up by timestamp and name. If none matches, the event
                        // keeps -1 and no row is deleted for it.
                        int rowId=eventDb.findEventRowId(db, eventItem.getTimeStamp(), eventItem.getEventName());
                        if (rowId != -1) {
                            eventItem.setRowId(rowId);
                        }
                        requester = new VolleyRequester(eventItem);
                        requester.postEvent(eventItem.buildParams(eventItem.getTimeStamp()), eventItem);
                    }
                    // This event was never stored, so its rowId stays -1 and nothing is deleted
                    // for it.
                    requester = new VolleyRequester(this);
                    requester.postEvent(buildParams(currentTime), this);
                }
                else{
                    requester = new VolleyRequester(this);
                    requester.postEvent(buildParams(currentTime), this);
                }
                // Closed once the requests are queued. Each delete after a reply opens its own
                // database.
                db.close();
            }
            else{
                // With an empty token, the name and time are stored so that a later send with a
                // token replays the event.
                ScoreDatabase eventDb=new ScoreDatabase(OGN.getAppContext());
                SQLiteDatabase db = eventDb.getWritableDatabase();
                eventDb.insertEvent(db, eventName,currentTime);
            }
        }
        else{

            // When offline, the event is stored the same way and keeps its original time.
            ScoreDatabase scoreDb=new ScoreDatabase(OGN.getAppContext());
            SQLiteDatabase db = scoreDb.getWritableDatabase();
            scoreDb.insertEvent(db, eventName,currentTime);
        }
    }

    /**
     * Builds the common parameters, then adds Event, then passes the app secret and all pairs so
     * far to AuthUtil. AuthString is appended last, so it is not part of its own input.
     */
    private String buildParams(String currentTime){
        List<NameValuePair> params = RequestParams.buildParams(currentTime);
        params.add(new BasicNameValuePair("Event",eventName));

        String authString = AuthUtil.createAuthString(OGN.getValue(), params);
        params.add(new BasicNameValuePair("AuthString", authString));
        return URLEncodedUtils.format(params, "utf-8");

    }

    @Override
    public void onResponse(JSONObject data, final PostEvent event) {
        try {
            JSONObject status=data.getJSONObject("Status");
            int statusCode = status.getInt("StatusCode");

            if (statusCode==0){
            }
            else{
                // On status 1000, the stored token is dropped and a new one is fetched. Other
                // non-zero codes are ignored, and the event is not resent.
                if(statusCode == 1000){

                    SdkPreferences.getInstance().setAccessToken("");

                    // busy is set before the fetch so that the resend thread and any new posts
                    // wait for the token reply.
                    OGN.busy=true;
                    // Goes straight to the token request with the stored OPX base URL, without a
                    // new site detection.
                    new SiteDetectRequest().fetchAccessToken();

                    Thread eventThread=new Thread(new Runnable() {
                        @Override public void run() {
                            while(OGN.busy) {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Resends with the original timestamp. send repeats all its checks, so
                            // if the token is still empty, the event is stored instead.
                            event.send(event.getTimeStamp());
                        }
                    });
                    eventThread.start();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(JSONObject response) {
        //nothing
    }

    protected void setEventName(String name) {
        this.eventName = name;
    }

    protected String getEventName() {
        return eventName;
    }

    protected void setTimeStamp(String currentTime) {
        this.timeStamp = currentTime;
    }

    protected String getTimeStamp() {
        return timeStamp;
    }

    protected void setRowId(int id) {
        this.rowId=id;
    }

    protected int getRowId() { return this.rowId; }
}
