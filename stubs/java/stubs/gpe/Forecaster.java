// GPE engine stand-in: one plain forecasting method per algorithm id of the scheme.
package stubs.gpe;

import java.util.Arrays;

/**
 * Each method forecasts h steps from the history y (oldest first); season is the number of periods in a cycle of the
 * time granularity.
 */
class Forecaster {

    static double[] forecast(String algorithm, double[] y, int h, int season) {
        switch (algorithm) {
            case "arima":
                return drift(y, h);
            case "prophet":
                return trendWithSeason(y, h, season);
            case "linearregression":
                return linearTrend(y, h);
            case "xgbregressor":
                return movingAverage(y, h, 3);
            case "tft":
                return seasonalNaive(y, h, season);
            case "nhits":
                return holt(y, h, 0.5, 0.3);
            default:
                throw new IllegalArgumentException(String.format("不支持的预测算法：%s", algorithm));
        }
    }

    /** ARIMA(0,1,0) with drift: the last value plus the mean step. */
    static double[] drift(double[] y, int h) {
        double[] out = new double[h];
        int n = y.length;
        double step = n > 1 ? (y[n - 1] - y[0]) / (n - 1) : 0;
        for (int k = 0; k < h; k++) {
            out[k] = y[n - 1] + step * (k + 1);
        }
        return out;
    }

    /** Least-squares line over the period index. */
    static double[] linearTrend(double[] y, int h) {
        double[] line = fitLine(y);
        double[] out = new double[h];
        for (int k = 0; k < h; k++) {
            out[k] = line[0] + line[1] * (y.length + k);
        }
        return out;
    }

    /** Linear trend plus the mean residual of each position in the season, when two full seasons are known. */
    static double[] trendWithSeason(double[] y, int h, int season) {
        double[] out = linearTrend(y, h);
        if (season < 2 || y.length < 2 * season) {
            return out;
        }
        double[] line = fitLine(y);
        double[] sum = new double[season];
        int[] count = new int[season];
        for (int t = 0; t < y.length; t++) {
            sum[t % season] += y[t] - (line[0] + line[1] * t);
            count[t % season]++;
        }
        for (int k = 0; k < h; k++) {
            int position = (y.length + k) % season;
            out[k] += sum[position] / count[position];
        }
        return out;
    }

    /** Each step is the mean of the last window values, earlier forecasts included. */
    static double[] movingAverage(double[] y, int h, int window) {
        int w = Math.min(window, y.length);
        double[] series = Arrays.copyOf(y, y.length + h);
        for (int t = y.length; t < series.length; t++) {
            double sum = 0;
            for (int i = t - w; i < t; i++) {
                sum += series[i];
            }
            series[t] = sum / w;
        }
        return Arrays.copyOfRange(series, y.length, series.length);
    }

    /** The value one season earlier; the last value when less than a season is known. */
    static double[] seasonalNaive(double[] y, int h, int season) {
        double[] out = new double[h];
        int n = y.length;
        for (int k = 0; k < h; k++) {
            out[k] = season >= 1 && n >= season ? y[n - season + (k % season)] : y[n - 1];
        }
        return out;
    }

    /** Holt's linear exponential smoothing. */
    static double[] holt(double[] y, int h, double alpha, double beta) {
        double level = y[0];
        double trend = y.length > 1 ? y[1] - y[0] : 0;
        for (int t = 1; t < y.length; t++) {
            double lastLevel = level;
            level = alpha * y[t] + (1 - alpha) * (level + trend);
            trend = beta * (level - lastLevel) + (1 - beta) * trend;
        }
        double[] out = new double[h];
        for (int k = 0; k < h; k++) {
            out[k] = level + trend * (k + 1);
        }
        return out;
    }

    /** {intercept, slope} of the least-squares line through (t, y[t]). */
    private static double[] fitLine(double[] y) {
        int n = y.length;
        if (n < 2) {
            return new double[]{y[0], 0};
        }
        double meanT = (n - 1) / 2.0;
        double meanY = 0;
        for (double v : y) {
            meanY += v;
        }
        meanY /= n;
        double sxy = 0;
        double sxx = 0;
        for (int t = 0; t < n; t++) {
            sxy += (t - meanT) * (y[t] - meanY);
            sxx += (t - meanT) * (t - meanT);
        }
        double slope = sxy / sxx;
        return new double[]{meanY - slope * meanT, slope};
    }
}
