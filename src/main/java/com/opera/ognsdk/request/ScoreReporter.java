/*
 * Sends one game score, with optional level and level-cleared values, through VolleyRequester, or
 * queues it in ScoreDatabase when there is no network or no access token. sendScore chooses
 * between posting and storing, and buildQuery turns each score into a signed, URL-encoded
 * parameter string. onResponse receives the parsed reply to each post. When the status code is 153
 * or 1000, it clears the stored token, requests a new one, and starts a thread that waits on
 * OGN.busy before calling sendScore again for the same reporter.
 */
package com.opera.ognsdk.request;

import android.database.sqlite.SQLiteDatabase;

import com.opera.ognsdk.OGN;
import com.opera.ognsdk.callback.ScoreCallback;
import com.opera.ognsdk.common.Score;
import com.opera.ognsdk.util.AuthUtil;
import com.opera.ognsdk.util.NetworkChecker;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Send scores, optionally with level and levelcleared.
 *
 */
public final class ScoreReporter implements ScoreCallback<JSONObject> {
    /**
     * A new VolleyRequester, with this reporter as its callback, is assigned here for every post,
     * so this field refers only to the last request issued.
     */
    VolleyRequester requester;

    private Score score = null;
    private Integer level = null;
    private Boolean levelCleared = null;
    /**
     * Holds the rowid of this score's stored copy, or -1 when none was found; it is set only for
     * reporters built from queued rows.
     */
    private int rowId = -1;

    public ScoreReporter(final Score score) {
        this.score = score;
    }

    /**
     * level and levelCleared may both be null for a score sent without a level; buildQuery then
     * sends empty strings for them.
     */
    public ScoreReporter(final Score score, final Integer level,
            final Boolean levelCleared) {
        this.score = score;
        this.level = level;
        this.levelCleared = levelCleared;
    }

    /**
     * Retrieve the score object sent or to be sent.
     *
     */
    public Score getScore() {
        return score;
    }

    /**
     * Retrieve the level number.
     *
     */
    public Integer getLevel() {
        return level;
    }

    /**
     * Retrieve levelCleared.
     *
     */
    public Boolean getLevelCleared() {
        return levelCleared;
    }

    protected void setRowId(int rowId) {
        this.rowId = rowId;
    }

    protected int getRowId() {
        return rowId;
    }

    /**
     * With network and a non-empty access token, every queued score is posted first, one request
     * each, and then the given score. With no network, the given score is only stored and nothing
     * is posted. With network but an empty token, the given score is stored as when offline.
     */
    public void sendScore(final Score score, final Integer level,
            final Boolean levelCleared, ScoreReporter scoreObj, String timeStamp) {
        if (NetworkChecker.isNetworkAvailable(OGN.getAppContext())) {

        String accessToken = SdkPreferences.getInstance().getAccessToken();
        if (!accessToken.isEmpty() && !accessToken.equals("")) {

            ScoreDatabase scoreDb = new ScoreDatabase(OGN.getAppContext());
            SQLiteDatabase db = scoreDb.getWritableDatabase();
            int count = scoreDb.countScores(db);

            if (count > 0) {

                // Each queued row becomes its own ScoreReporter carrying the stored score, label,
                // level and level-cleared value, plus the rowid when findScoreRowId finds one.
                // That reporter is handed to the post for that row, and the row's original
                // timestamp is reused in its query.
                List<StoredScore> scoreList = scoreDb.getScores(db);
                for (StoredScore scoreItem : scoreList) {

                    ScoreReporter obj = new ScoreReporter(new Score(
                            scoreItem.getScore(), scoreItem.getLabel()),
                            scoreItem.getLevel(), scoreItem.getLevelCleared());

                    // The score is passed as text because the score column holds text, and the
                    // lookup matches on timestamp and score together.
                    int rowId =scoreDb.findScoreRowId(db, scoreItem.getTimestamp(), scoreItem.getScore().toString());

                    if(rowId != -1) {
                        obj.setRowId(rowId);
                    }

                    String paramString = buildQuery(new Score(
                            scoreItem.getScore(), scoreItem.getLabel()),
                            scoreItem.getLevel(), scoreItem.getLevelCleared(),
                            scoreItem.getTimestamp());

                    requester = new VolleyRequester(this);
                    requester.postScore(paramString, obj);

                }

                // The new score is posted only after every queued row has been issued, using the
                // reporter passed in as scoreObj, which onResponse uses for any resend.
                String paramString = buildQuery(score, level, levelCleared,
                        timeStamp);

                requester = new VolleyRequester(this);
                requester.postScore(paramString, scoreObj);
            } else {

                String paramString = buildQuery(score, level, levelCleared,
                        timeStamp);

                requester = new VolleyRequester(this);
                requester.postScore(paramString, scoreObj);
            }
            // countScores, getScores and findScoreRowId leave the handle open, so it is closed
            // here once every post has been issued; in the storing branches insertScore closes it
            // itself.
            db.close();
        } else {
            ScoreDatabase scoreDb = new ScoreDatabase(OGN.getAppContext());
            SQLiteDatabase db = scoreDb.getWritableDatabase();
            scoreDb.insertScore(db, score, level, levelCleared, timeStamp);
        }
        } else {
            ScoreDatabase scoreDb = new ScoreDatabase(OGN.getAppContext());
            SQLiteDatabase db = scoreDb.getWritableDatabase();
            scoreDb.insertScore(db, score, level, levelCleared, timeStamp);
        }
    }

    /**
     * Starts from the parameters RequestParams builds for the timestamp and appends Score, Label,
     * Level and LevelCleared, with an empty string for a null level or flag. AuthString is
     * computed over the list as it stands at that point, so it covers every earlier parameter but
     * none added later. For a score of 1500 labelled "run" with no level, the result ends with
     * "Score=1500&Label=run&Level=&LevelCleared=&AuthString=...".
     */
    private String buildQuery(final Score score, final Integer level, final Boolean levelCleared, String timeStamp) {

        List<NameValuePair> params = RequestParams.buildParams(timeStamp);
        params.add(new BasicNameValuePair("Score", score.getScore().toString()));
        params.add(new BasicNameValuePair("Label", score.getLabel()));
        params.add(new BasicNameValuePair("Level", level != null ? level
                .toString() : ""));
        params.add(new BasicNameValuePair("LevelCleared",
                levelCleared != null ? levelCleared.toString() : ""));

        params.add(new BasicNameValuePair("AuthString", AuthUtil.createAuthString(
                OGN.getValue(), params)));

        return URLEncodedUtils.format(params, "utf-8");
    }

    /**
     * Sends the score without level information, or stores it while offline.
     *
     */
    public void sendScoreWithoutLevel(final Score score, ScoreReporter scoreObj, String timeStamp) {
        sendScore(score, null, null, scoreObj, timeStamp);
    }

    /**
     * The reply's Status.StatusCode chooses the action: 153 and 1000 start a token refresh and a
     * resend, and any other code does nothing. A reply without these fields only has its stack
     * trace printed through the caught JSONException.
     */
    @Override
    public void onResponse(JSONObject data, final ScoreReporter scoreDetails) {

        try {

            final int statusCode = data.getJSONObject("Status").getInt(
                    "StatusCode");
            switch (statusCode) {
                case 153:
                    SdkPreferences.getInstance().setAccessToken("");

                    // The flag is set before the token fetch starts, so the resend thread below
                    // keeps waiting until OGN.busy goes back to false.
                    OGN.busy = true;

                    new SiteDetectRequest().fetchAccessToken();

                    Thread scoreThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Polls every 3000 ms, so the resend can start up to about three
                            // seconds after the flag clears; an interruption is printed and the
                            // loop carries on.
                            while (OGN.busy) {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            // The resend uses a fresh timestamp, so the original time is not kept.
                            // If the token is still empty, sendScore stores the score.
                            scoreDetails.sendScore(scoreDetails.getScore(), scoreDetails.getLevel(),
                                    scoreDetails.getLevelCleared(), scoreDetails, String.valueOf(System.currentTimeMillis()));
                        }
                    });
                    scoreThread.start();
                    break;
                // Handled the same way as 153: the token is cleared, a new one is fetched, and the
                // score is resent from a background thread once OGN.busy is false.
                case 1000:
                    SdkPreferences.getInstance().setAccessToken("");

                    OGN.busy = true;
                    new SiteDetectRequest().fetchAccessToken();

                    Thread scoreThread1 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (OGN.busy) {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            scoreDetails.sendScore(scoreDetails.getScore(), scoreDetails.getLevel(),
                                    scoreDetails.getLevelCleared(), scoreDetails, String.valueOf(System.currentTimeMillis()));
                        }
                    });
                    scoreThread1.start();
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
