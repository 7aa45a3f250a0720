/*
 * Scores video smoothness from 1 to 5 using only the fps of each sample appended by addVideoInfo;
 * the timestamp, rate and size fields are stored but unused. getSubjectQuality first computes the
 * mean and the population standard deviation of fps, which also sets sampleCount and fpsAvg. It
 * then counts a jitter if the last two samples differ too much. Finally it maps stdDev/mean, with
 * penalties for low mean fps, to a score.
 */
package com.beltetec.sdk;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;

public class VideoQuality {

    private static final String LOG_TAG = "VideoQuality";
    ArrayList<FrameSample> samples = new ArrayList<>();
    int jitterTimes;
    int fpsWindow = 30;
    int sampleCount;
    int frameCount = 0;
    float fpsAvg;

    public VideoQuality() {
        this.jitterTimes = 0;
    }

    public void addVideoInfo(double timestamp, float rate, int width, int height, int fps) {
        FrameSample sample = new FrameSample(timestamp, rate, width, height, fps);
        samples.add(sample);
    }

    public void setFpsWindow(int fpsWindow) {
        this.fpsWindow = fpsWindow;
    }

    public int getSubjectQuality() {
        int quality;
        float curStdDev = computeFpsStdDev();
        // This relies on computeFpsStdDev having just updated sampleCount. At least nine samples
        // keep checkJitter's count - 1 index valid. Calling it again without adding a sample
        // compares the same pair again.
        if (sampleCount > 8) {
            checkJitter(fpsAvg);
        }
        // With fewer than nine samples, the result is 10000 divided by the previous fpsAvg, which
        // is 0 at first and gives Infinity; either way the score falls to 1.
        float stateRatio = curStdDev / fpsAvg;

        int k0 = 0, k1 = 0;
        // Mean fps of 10 or less costs points, and 5 or less costs more. For example, stdDev 1
        // over mean 25 gives a ratio of 0.04 and a score of 5; the same ratio at mean 8 gives 3,
        // and at mean 4 it gives 1.
        if (fpsAvg <= 10.0f) {
            k0 = 1;
        }
        if (fpsAvg <= 5.0f) {
            k1 = 1;
        }

        if(stateRatio < 0.06) {
            quality = 5 - 2*k0 - 2*k1;
        } else if (stateRatio < 0.12) {
            quality = 4 - k0 - 2*k1;
        } else if (stateRatio < 0.27) {
            quality = 3 - k0 - k1;
        } else if (stateRatio < 0.64) {
            quality = 2 - k1;
        } else {
            quality = 1;
        }

        return quality;
    }

    public float getTotalPauseTimes() {
        return jitterTimes;
    }

    private float computeFpsStdDev() {
        float sum = 0.0f;
        float standard_deviation = 0.0f;
        sampleCount = samples.size();
        int count = sampleCount - 1;

        // The first eight samples are always skipped, so statistics start at the ninth.
        if (count < 8) {
            return 10000.0f;       //样本不足时返回极大值，前8个样本不计入统计
        }

        // fps calculate standard deviation
        if (sampleCount < (8 + fpsWindow)) {
            // 求总体平均
            for (int j = 8; j <= count; j++) {
                sum += samples.get(j).fps;
            }
            fpsAvg = sum / (sampleCount - 8);
            sum = 0.0f;

            // 求方差
            for (int j = 8; j <= count; j++) {
                sum += Math.pow(samples.get(j).fps - fpsAvg, 2);
            }
            standard_deviation = sum / (sampleCount - 8);
        } else {
            // 求窗口平均
            for (int j = count - (fpsWindow - 1); j <= count; j++) {
                sum += samples.get(j).fps;
            }
            fpsAvg = sum / fpsWindow;
            sum = 0.0f;

            // 求窗口方差
            for (int j = count - (fpsWindow - 1); j <= count; j++) {
                sum += Math.pow(samples.get(j).fps - fpsAvg, 2);
            }
            standard_deviation = sum / fpsWindow;
        }
        standard_deviation = (float) Math.sqrt(standard_deviation);

        Log.i(LOG_TAG, "fps_avg: " + fpsAvg + "  standard_dev: " + standard_deviation);
        return standard_deviation;
    }

    private void checkJitter(float fpsAverage) {
        int count = samples.size() - 1;
        float det_fps = 0.0f;
        float K = 0.2f;

        // A jitter is a jump of more than 20% of the mean between the last two samples; for
        // example, at mean 25 the threshold is 5, so a drop from 30 to 24 counts.
        det_fps = samples.get(count).fps - samples.get(count - 1).fps;
        if (Math.abs(det_fps) > K * fpsAverage) {
            jitterTimes++;         //丢帧
            Log.i(LOG_TAG, "frameJitterTimes: " + jitterTimes);
        }
        Log.i(LOG_TAG, "det_fps: " + Math.abs(det_fps) + " K*Avg: " + K * fpsAverage);
    }

    class FrameSample {
        double timestamp;
        float rate;
        int width;
        int height;
        int fps;

        FrameSample(double timestamp, float rate, int width, int height, int fps) {
            this.timestamp = timestamp;
            this.rate = rate;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    public static float roundToScale(float number, int scale) {
        // Going through Float.toString rounds the printed decimal rather than the binary value, so
        // 2.675f at scale 2 becomes 2.68.
        BigDecimal bd = new BigDecimal(Float.toString(number));
        bd = bd.setScale(scale, java.math.BigDecimal.ROUND_HALF_UP);
        return bd.floatValue();
    }
}
