/*
 * Value describing one check item by code, display name, score gained and full score, set only
 * through the constructor, with getters and no setters.
 */
package kd.ai.ids.core.entity.model;

/** One data-quality check item. */
public class DataScoreCheckItem {
    private String code;
    private String name;
    private Double score;
    private Double fullScore;

    /**
     * Both scores are boxed and may be passed in as null.
     */
    public DataScoreCheckItem(String code, String name, Double score, Double fullScore) {
        this.code = code;
        this.name = name;
        this.score = score;
        this.fullScore = fullScore;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Double getScore() {
        return score;
    }

    public Double getFullScore() {
        return fullScore;
    }
}
