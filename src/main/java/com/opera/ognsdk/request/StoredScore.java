/*
 * Holds one row that ScoreDatabase.getScores reads from the scores table until ScoreReporter turns
 * it back into a Score for resending; any field whose setter is not called keeps its default.
 */
package com.opera.ognsdk.request;

class StoredScore {

    private String label = "";
    private Long score = 0l;
    private Integer level = 0;
    private Boolean levelCleared = false;
    private String timestamp ="";

    public StoredScore() {

    }

    protected void setLabel(String label) {
        this.label = label;
    }

    /**
     * The setter takes a primitive long, so the score field is never null and ScoreReporter can
     * call toString on it.
     */
    protected void setScore(long gameScore) {
        this.score = gameScore;
    }

    protected void setLevel(Integer gameLevel) {
        this.level = gameLevel;
    }

    protected void setLevelCleared(Boolean levelCleared) {
        this.levelCleared = levelCleared;
    }

    protected void setTimestamp(String time) {
        this.timestamp = time;
    }

    protected String getLabel() {
        return label;
    }

    protected Long getScore() {
        return score;
    }

    protected Integer getLevel() {
        return level;
    }

    protected Boolean getLevelCleared() {
        return levelCleared;
    }

    protected String getTimestamp() {
        return timestamp;
    }
}
