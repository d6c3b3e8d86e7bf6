/*
 * Plain bean holding an entity's overall data-quality score together with four component scores:
 * dispersion, outliers, missing values and size.
 */
package kd.ai.ids.core.entity.model;

/** Data-quality score of an entity. */
public class DataScore {
    /**
     * Each score is a boxed Double, so it stays null when absent rather than defaulting to 0.0;
     * the overall score is stored as given, not computed from the parts here.
     */
    private Double score;
    private Double dispersionScore;
    private Double outlierScore;
    private Double missingScore;
    private Double sizeScore;

    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    public Double getDispersionScore() {
        return dispersionScore;
    }

    public void setDispersionScore(Double dispersionScore) {
        this.dispersionScore = dispersionScore;
    }

    public Double getOutlierScore() {
        return outlierScore;
    }

    public void setOutlierScore(Double outlierScore) {
        this.outlierScore = outlierScore;
    }

    public Double getMissingScore() {
        return missingScore;
    }

    public void setMissingScore(Double missingScore) {
        this.missingScore = missingScore;
    }

    public Double getSizeScore() {
        return sizeScore;
    }

    public void setSizeScore(Double sizeScore) {
        this.sizeScore = sizeScore;
    }
}
