/*
 * Holds a boxed score with its label, both set once at construction because there are no setters;
 * tests build one Score per post.
 */
package com.opera.ognsdk.common;

/**
 * A game's score and its label, as posted by OGN.postScore.
 */
public class Score {

    private Long score;
    private String label;

    public Score(Long score, String label) {
        this.score = score;
        this.label = label;
    }

    public Long getScore() {
        return score;
    }

    public String getLabel() {
        return label;
    }
}
