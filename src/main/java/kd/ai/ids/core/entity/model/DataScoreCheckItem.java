package kd.ai.ids.core.entity.model;

/** One data-quality check item. */
public class DataScoreCheckItem {
    private String code;
    private String name;
    private Double score;
    private Double fullScore;

    public DataScoreCheckItem() {
    }

    public DataScoreCheckItem(String code, String name, Double score, Double fullScore) {
        this.code = code;
        this.name = name;
        this.score = score;
        this.fullScore = fullScore;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public Double getFullScore() {
        return fullScore;
    }

    public void setFullScore(Double fullScore) {
        this.fullScore = fullScore;
    }
}
