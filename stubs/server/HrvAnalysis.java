// Part of the web-service stand-in (see WebServer): the ECG analysis the HRV service runs on an
// uploaded recording's R-R intervals, and the breathing-training score and figure (EcgFamily).
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Heart-rate variability from R-R intervals (ms): the time domain (mean R-R, heart rate, SDNN, the
 * R-R spread (max - min) / mean, irregular beats) and the spectrum of the tachogram resampled at
 * 4 Hz (VLF 0.0033-0.04 Hz, LF 0.04-0.15 Hz, HF 0.15-0.4 Hz, in ms²). LF and HF are reported as
 * ln(ms²), LF% = LF / (LF + HF) in percent. Each value's ratio is the value over the norm for the
 * member's age; the HRV age is the age whose norm SDNN equals the measured one. From these come the
 * six indices, each a value (-50..50 on a two-way bar, 0..100 on a one-way bar) and a level named
 * as the app's Traditional Chinese resources name it.
 */
final class HrvAnalysis {

    /** Fewer beats than this give no analysis. */
    static final int MIN_BEATS = 30;

    final double meanRR;
    final double heartRate;
    final double sdnn;
    final double rrSpread;
    final boolean irregular;
    final double vlf;
    final double lf;
    final double hf;
    final double lnLF;
    final double lnHF;
    final double lfPercent;
    final double lfhf;
    final double sdnnRatio;
    final double lfRatio;
    final double hfRatio;
    final double lfPercentRatio;
    final double lfhfRatio;
    final double hrvAge;

    /** The analysis, or null for too few beats. age is the member's age in years. */
    static HrvAnalysis of(List<Integer> rr, int age) {
        return rr.size() < MIN_BEATS ? null : new HrvAnalysis(rr, age);
    }

    /** Whole-number intervals from a comma list; blanks and non-numbers are skipped. */
    static List<Integer> intervals(String commaList) {
        List<Integer> rr = new ArrayList<>();
        if (commaList != null) {
            for (String s : commaList.split(",")) {
                try {
                    int v = (int) Math.round(Double.parseDouble(s.trim()));
                    if (v > 0) {
                        rr.add(v);
                    }
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        return rr;
    }

    // Norms by age: SDNN falls 0.6 ms a year from 55 ms at 25; ln LF and ln HF fall 0.03 and 0.04 a
    // year from 6.3 and 6.0; LF% 55 and LF/HF 1.5 do not change.
    static double normSdnn(double age) {
        return Math.max(15, 55 - 0.6 * (age - 25));
    }

    static double normLnLF(double age) {
        return Math.max(3, 6.3 - 0.03 * (age - 25));
    }

    static double normLnHF(double age) {
        return Math.max(2.5, 6.0 - 0.04 * (age - 25));
    }

    static final double NORM_LF_PERCENT = 55;
    static final double NORM_LFHF = 1.5;

    private HrvAnalysis(List<Integer> rr, int age) {
        int n = rr.size();
        double sum = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        int jumps = 0;
        for (int i = 0; i < n; i++) {
            int v = rr.get(i);
            sum += v;
            min = Math.min(min, v);
            max = Math.max(max, v);
            if (i > 0 && Math.abs(v - rr.get(i - 1)) > 0.2 * rr.get(i - 1)) {
                jumps++;
            }
        }
        meanRR = sum / n;
        heartRate = 60000 / meanRR;
        double squares = 0;
        for (int v : rr) {
            squares += (v - meanRR) * (v - meanRR);
        }
        sdnn = Math.sqrt(squares / (n - 1));
        rrSpread = (max - min) / meanRR * 100;
        // More than one in twenty beats off its neighbour by over 20 %.
        irregular = jumps * 20 > n;

        double[] bands = bands(rr);
        vlf = bands[0];
        lf = bands[1];
        hf = bands[2];
        lnLF = Math.log(Math.max(lf, 1));
        lnHF = Math.log(Math.max(hf, 1));
        lfPercent = lf + hf > 0 ? lf / (lf + hf) * 100 : 0;
        lfhf = hf > 0 ? lf / hf : 0;

        sdnnRatio = sdnn / normSdnn(age);
        lfRatio = lnLF / normLnLF(age);
        hfRatio = lnHF / normLnHF(age);
        lfPercentRatio = lfPercent / NORM_LF_PERCENT;
        lfhfRatio = lfhf / NORM_LFHF;
        hrvAge = Math.max(10, Math.min(100, 25 + (55 - sdnn) / 0.6));
    }

    /** VLF, LF and HF power (ms²) of the tachogram: linear resampling at 4 Hz, detrended, Hann window. */
    private static double[] bands(List<Integer> rr) {
        int n = rr.size();
        double[] t = new double[n];
        double time = 0;
        for (int i = 0; i < n; i++) {
            time += rr.get(i) / 1000.0;
            t[i] = time;
        }
        double fs = 4;
        int m = (int) Math.floor((t[n - 1] - t[0]) * fs) + 1;
        double[] x = new double[m];
        int j = 0;
        for (int k = 0; k < m; k++) {
            double at = t[0] + k / fs;
            while (j < n - 2 && t[j + 1] < at) {
                j++;
            }
            double f = (at - t[j]) / (t[j + 1] - t[j]);
            x[k] = rr.get(j) + f * (rr.get(j + 1) - rr.get(j));
        }
        // Least-squares line removed.
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int k = 0; k < m; k++) {
            sx += k;
            sy += x[k];
            sxx += (double) k * k;
            sxy += k * x[k];
        }
        double slope = (m * sxy - sx * sy) / (m * sxx - sx * sx);
        double intercept = (sy - slope * sx) / m;
        double windowPower = 0;
        for (int k = 0; k < m; k++) {
            double w = 0.5 - 0.5 * Math.cos(2 * Math.PI * k / (m - 1));
            x[k] = (x[k] - intercept - slope * k) * w;
            windowPower += w * w;
        }
        double[] bands = new double[3];
        double df = fs / m;
        for (int q = 1; q <= m / 2; q++) {
            double f = q * df;
            int band = f < 0.0033 ? -1 : f < 0.04 ? 0 : f < 0.15 ? 1 : f < 0.4 ? 2 : -1;
            if (band < 0) {
                continue;
            }
            double re = 0, im = 0;
            for (int k = 0; k < m; k++) {
                double a = 2 * Math.PI * q * k / m;
                re += x[k] * Math.cos(a);
                im -= x[k] * Math.sin(a);
            }
            // One-sided power spectral density (ms²/Hz) times the bin width.
            bands[band] += 2 * (re * re + im * im) / (fs * windowPower) * df;
        }
        return bands;
    }

    /** 1 sub-sympathetic, 2 parasympathetic, 3 dysregulated, 4 sympathetic, 5 low variability. */
    String ansType() {
        if (sdnnRatio < 0.6) {
            return "5";
        }
        boolean lfPercentUp = lfPercentRatio >= 1;
        boolean hfUp = hfRatio >= 1;
        return lfPercentUp ? (hfUp ? "4" : "1") : (hfUp ? "2" : "3");
    }

    /** One index result: the app's IndexParamTypeID, its name, the value and its level (1..5). */
    static final class Index {
        final int type;
        final String name;
        final double value;
        final String level;

        Index(int type, String name, double value, String level) {
            this.type = type;
            this.name = name;
            this.value = value;
            this.level = level;
        }
    }

    // Each index's name and level names (level 1 first, for the highest value).
    private static final String[][] NAMES = {
            {"1", "精神健康強度", "很強", "強", "普通", "弱", "很弱"},
            {"2", "身體健康強度", "很強", "強", "普通", "弱", "很弱"},
            {"3", "情緒穩定性", "很穩定", "穩定", "普通", "不穩定", "很不穩定"},
            {"7", "累積壓力", "很高", "高", "普通", "低", "很低"},
            {"10", "睡眠品質", "很好", "好", "普通", "差", "很差"},
            {"12", "睡眠深度", "很深", "深", "普通", "淺", "很淺"},
    };

    /**
     * The six indices: mind fitness from HF (the parasympathetic tone), body fitness from SDNN,
     * mood stability from how far LF/HF is from its norm, cumulative stress from LF%, sleep quality
     * from HF and SDNN (two-way, -50..50) and sleep depth from the HF share (one-way, 0..100).
     */
    List<Index> indices() {
        double[] values = {
                twoWay(100 * (hfRatio - 1)),
                twoWay(100 * (sdnnRatio - 1)),
                twoWay(50 - 50 * Math.abs(Math.log(Math.max(lfhf, 0.01) / NORM_LFHF))),
                twoWay(100 * (lfPercentRatio - 1)),
                twoWay(50 * (hfRatio - 1) + 50 * (sdnnRatio - 1)),
                Math.max(0, Math.min(100, 100 - lfPercent)),
        };
        List<Index> list = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            double v = Math.round(values[i] * 10) / 10.0;
            int level = i == NAMES.length - 1 ? oneWayLevel(v) : twoWayLevel(v);
            list.add(new Index(Integer.parseInt(NAMES[i][0]), NAMES[i][1], v, NAMES[i][1 + level]));
        }
        return list;
    }

    private static double twoWay(double v) {
        return Math.max(-50, Math.min(50, v));
    }

    static int twoWayLevel(double v) {
        return v >= 30 ? 1 : v >= 10 ? 2 : v > -10 ? 3 : v > -30 ? 4 : 5;
    }

    static int oneWayLevel(double v) {
        return v >= 80 ? 1 : v >= 60 ? 2 : v >= 40 ? 3 : v >= 20 ? 4 : 5;
    }

    /** The composite row's values by the names the app reads. */
    Map<String, Object> composite() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("SDNN", round(sdnn));
        m.put("SDNNRatio", round(sdnnRatio));
        m.put("LF", round(lnLF));
        m.put("LFRatio", round(lfRatio));
        m.put("LFPercent", round(lfPercent));
        m.put("LFPercentRatio", round(lfPercentRatio));
        m.put("HF", round(lnHF));
        m.put("HFRatio", round(hfRatio));
        m.put("LFHF", round(lfhf));
        m.put("LFHFRatio", round(lfhfRatio));
        m.put("HeartRate", round(heartRate));
        m.put("HRVAge", Math.round(hrvAge));
        m.put("RRSpread", round(rrSpread));
        m.put("VLF", round(vlf));
        m.put("meanRR", round(meanRR));
        m.put("AnalysisStatus", "1");
        m.put("AnsType", ansType());
        m.put("IHB", irregular ? "1" : "0");
        return m;
    }

    private static String round(double v) {
        return String.valueOf(Math.round(v * 100) / 100.0);
    }

    // ---- breathing training ----

    /**
     * The RSA score (0..100) of a session: the heart rate beat by beat (60000 / R-R) swings with the
     * breath; the mean swing (highest - lowest) over each whole breath of the plan's length, in
     * beats per minute, times 10. No whole breath or no plan gives 0.
     */
    static int rsaScore(List<Integer> rr, double breathSeconds) {
        if (rr.isEmpty() || breathSeconds <= 0) {
            return 0;
        }
        double time = 0;
        double cycleEnd = breathSeconds;
        double high = 0;
        double low = Double.MAX_VALUE;
        double swings = 0;
        int cycles = 0;
        for (int v : rr) {
            time += v / 1000.0;
            if (time > cycleEnd) {
                if (high > 0) {
                    swings += high - low;
                    cycles++;
                }
                high = 0;
                low = Double.MAX_VALUE;
                while (cycleEnd < time) {
                    cycleEnd += breathSeconds;
                }
            }
            double bpm = 60000.0 / v;
            high = Math.max(high, bpm);
            low = Math.min(low, bpm);
        }
        return cycles == 0 ? 0 : (int) Math.min(100, Math.round(10 * swings / cycles));
    }

    /** The session's figure: the beat-by-beat heart rate as a black line on white, a grey PNG. */
    static byte[] figure(List<Integer> rr) {
        int width = 240;
        int height = 80;
        byte[][] image = new byte[height][width];
        for (byte[] row : image) {
            java.util.Arrays.fill(row, (byte) 0xFF);
        }
        if (rr.size() > 1) {
            double min = Double.MAX_VALUE;
            double max = 0;
            for (int v : rr) {
                min = Math.min(min, 60000.0 / v);
                max = Math.max(max, 60000.0 / v);
            }
            double span = Math.max(max - min, 1);
            int lastX = -1;
            int lastY = -1;
            for (int i = 0; i < rr.size(); i++) {
                int x = (int) Math.round(i * (width - 1.0) / (rr.size() - 1));
                int y = (int) Math.round((height - 5) - (60000.0 / rr.get(i) - min) / span * (height - 10));
                if (lastX >= 0) {
                    int steps = Math.max(Math.abs(x - lastX), Math.abs(y - lastY));
                    for (int s = 0; s <= steps; s++) {
                        int px = lastX + (steps == 0 ? 0 : (x - lastX) * s / steps);
                        int py = lastY + (steps == 0 ? 0 : (y - lastY) * s / steps);
                        image[py][px] = 0;
                    }
                }
                lastX = x;
                lastY = y;
            }
        }
        return png(image, width, height);
    }

    /** An 8-bit greyscale PNG of these rows. */
    private static byte[] png(byte[][] rows, int width, int height) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (byte[] row : rows) {
            raw.write(0); // no filter
            raw.write(row, 0, width);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            packed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        byte[] header = {0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0};
        put32(header, 0, width);
        put32(header, 4, height);
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", packed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        put32(length, 0, data.length);
        out.write(length, 0, 4);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        out.write(name, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        byte[] sum = new byte[4];
        put32(sum, 0, (int) crc.getValue());
        out.write(sum, 0, 4);
    }

    private static void put32(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }
}
