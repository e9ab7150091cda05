/*
 * Turns per-frame face measurements into nine boolean expression outputs and per-slot flags. Each
 * call to update adds dtMs to a running clock and smooths faceScore over its last four calls.
 * While a face is held and headX is finite, it also averages six measurements over the last four
 * such frames. Those averages drive on/off thresholds for mouth and blinks, self-adjusting
 * baselines for smile and brow, and a count of recent head reversals for shake. Up to activeCount
 * slots then map an expression index and a mode to a flag, using the previous call's outputs to
 * find rising edges.
 */
package app.render;

import collections.ArrayUtils;
import math.Interpolation;

public final class ExpressionDetector {
    public static final int[] LEFT_EYE_IDX = {33, 7, 163, 144, 145, 153, 154, 155, 133, 173, 157, 158, 159, 160, 161, 246};
    public static final int[] RIGHT_EYE_IDX = {263, 249, 390, 373, 374, 380, 381, 382, 362, 398, 384, 385, 386, 387, 388, 466};
    /**
     * Entry i names outputs[i]; slots use these positions as their expression index.
     */
    public static final String[] EXPRESSION_NAMES = {"always", "faceDetected", "mouthOpen", "blink", "blinkLeft", "blinkRight", "browRaise", "headShake", "smile"};
    /**
     * Slot modes by index: 0 sets the flag on a rising edge, 1 clears it, 2 flips it, and 3 copies
     * the output on every call.
     */
    public static final String[] MODE_NAMES = {"show", "hide", "toggle", "while"};

    /**
     * Per-slot expression index into outputs, read for the first activeCount slots; 0 forces the
     * slot's flag true whatever its mode.
     */
    public final int[] blinkLeftBuf = new int[4];
    /**
     * Per-slot mode index into MODE_NAMES, paired by position with blinkLeftBuf.
     */
    public final int[] blinkRightBuf = new int[4];
    /**
     * Per-slot result; it lasts between calls because show, hide and toggle change it only on
     * rising edges.
     */
    public final boolean[] flags = new boolean[4];

    /**
     * Last four faceScore values, written round-robin at ratioIndex. The buffer starts at zero, so
     * a face scoring 1.0 averages 0.25 and then 0.5, turning detection on at the second call.
     */
    public final double[] ratioBuf = new double[4];
    public int ratioIndex;

    /**
     * Four frames of six values each (mouth, left eye, right eye, brow, headX, symmetry), stored
     * at landmarkIndex * 6; bufferFill counts stored frames up to 4.
     */
    public final double[] landmarkBuf = new double[24];
    public int bufferFill;
    public int landmarkIndex;

    public boolean faceDetected;
    public boolean mouthOpen;
    public boolean leftBlink;
    public boolean rightBlink;

    public double browBase;
    public boolean browBaseInit;
    public double browSettleMs;
    public double browHoldMs;
    public boolean browRaised;

    /**
     * Ring of clock times at which the head reversed direction; peakCount is how many of its four
     * entries are filled.
     */
    public final double[] peaks = new double[4];
    public int peakIndex;
    public int peakCount;
    public double headLast;
    public int headDirection;
    public boolean headInit;
    public boolean headShake;

    public boolean smile;
    public double smileBase;
    public boolean smileBaseInit;
    public double smileSettleMs;
    public double smileHoldMs;

    /**
     * Sum of every dtMs passed to update; peak ages are measured against it.
     */
    public double timeMs;
    public final boolean[] outputs = new boolean[9];
    /**
     * Outputs from the previous call, compared with outputs to find rising edges.
     */
    public final boolean[] prevOutputs = new boolean[9];
    /**
     * Number of slots evaluated; it must not exceed 4, the length of the slot arrays.
     */
    public int activeCount;

    public final void update(double faceScore, boolean mouthScore, double mouthOpenRatio, double leftEyeOpen,
                             double rightEyeOpen, double browRatio, double symmetryScore, double headX,
                             double dtMs, boolean allowDetection) {
        double dt = this.timeMs + dtMs;
        this.timeMs = dt;

        int slot = this.ratioIndex;
        this.ratioBuf[slot] = faceScore;
        this.ratioIndex = (slot + 1) % 4;

        double ratioSmoothed = 0.0;
        for (int i = 0; i < 4; i++) {
            ratioSmoothed += this.ratioBuf[i];
        }

        // The on and off thresholds differ, so an average between them keeps the old state: 0.3
        // leaves faceDetected as it was.
        double ratioAvg = ratioSmoothed / 4;
        if (!this.faceDetected && ratioAvg >= 0.5) {
            this.faceDetected = true;
        } else if (this.faceDetected && ratioAvg <= 0.2) {
            this.faceDetected = false;
        }

        // A lost face, a false mouthScore or a non-finite headX clears every expression, the frame
        // buffer, both baselines and head tracking. The next valid run then waits for four fresh
        // frames and relearns its baselines. ratioBuf, timeMs and the slot flags are kept.
        if (!this.faceDetected || !mouthScore || Double.isNaN(headX) || Double.isInfinite(headX)) {
            this.bufferFill = 0;
            this.landmarkIndex = 0;

            ArrayUtils.clear(this.landmarkBuf);

            this.mouthOpen = false;
            this.leftBlink = false;
            this.rightBlink = false;
            this.browRaised = false;
            this.headShake = false;
            this.smile = false;
            this.browBaseInit = false;
            this.smileBaseInit = false;

            this.headDirection = 0;
            this.headLast = 0.0;
            this.headInit = false;
            this.peakCount = 0;
            this.peakIndex = 0;

            ArrayUtils.clear(this.peaks);
        } else {
            int base = this.landmarkIndex * 6;
            this.landmarkBuf[base] = mouthOpenRatio;
            this.landmarkBuf[base + 1] = leftEyeOpen;
            this.landmarkBuf[base + 2] = rightEyeOpen;
            this.landmarkBuf[base + 3] = browRatio;
            this.landmarkBuf[base + 4] = headX;
            this.landmarkBuf[base + 5] = symmetryScore;

            this.landmarkIndex = (this.landmarkIndex + 1) % 4;
            if (this.bufferFill < 4) {
                this.bufferFill++;
            }

            // Expressions update only once four frames are stored, so the first three frames after
            // a reset leave them false.
            if (this.bufferFill == 4) {
                double sumMouthOpen = 0.0;
                double sumLeftEye = 0.0;
                double sumRightEye = 0.0;
                double sumBrow = 0.0;
                double sumHead = 0.0;
                double sumSymmetry = 0.0;

                for (int i = 0; i < 4; i++) {
                    int offset = i * 6;
                    sumMouthOpen += this.landmarkBuf[offset];
                    sumLeftEye += this.landmarkBuf[offset + 1];
                    sumRightEye += this.landmarkBuf[offset + 2];
                    sumBrow += this.landmarkBuf[offset + 3];
                    sumHead += this.landmarkBuf[offset + 4];
                    sumSymmetry += this.landmarkBuf[offset + 5];
                }

                double mouthAvg = sumMouthOpen / 4;
                double leftAvg = sumLeftEye / 4;
                double rightAvg = sumRightEye / 4;
                double browAvg = sumBrow / 4;
                double headAvg = sumHead / 4;
                double symmetryAvg = sumSymmetry / 4;

                // Separate on and off thresholds stop flicker: the mouth opens at an average of
                // 0.22 and stays open until the average falls to 0.15.
                if (!this.mouthOpen && mouthAvg >= 0.22) {
                    this.mouthOpen = true;
                } else if (this.mouthOpen && mouthAvg <= 0.15) {
                    this.mouthOpen = false;
                }

                // A blink means a low eye-open average: on at 0.048 or below, off again at 0.058
                // or above.
                if (!this.leftBlink && leftAvg <= 0.048) {
                    this.leftBlink = true;
                } else if (this.leftBlink && leftAvg >= 0.058) {
                    this.leftBlink = false;
                }

                if (!this.rightBlink && rightAvg <= 0.048) {
                    this.rightBlink = true;
                } else if (this.rightBlink && rightAvg >= 0.058) {
                    this.rightBlink = false;
                }

                // The first full average seeds the baseline and starts the settle period.
                if (!this.smileBaseInit) {
                    this.smileBase = symmetryAvg;
                    this.smileBaseInit = true;
                    this.smileSettleMs = 0.0;
                    this.smileHoldMs = 0.0;
                }

                // For the first 1000 ms of summed dtMs the smile stays off and the baseline adapts
                // fast. alpha = 1 - exp(-dtMs/150) depends on elapsed time, not on frame rate;
                // dtMs 33 gives about 0.20.
                if (this.smileSettleMs < 1000.0) {
                    this.smileSettleMs += dtMs;
                    this.smile = false;
                    double alpha = 1 - StrictMath.exp(-dtMs / 150.0);
                    this.smileBase = Interpolation.blend(symmetryAvg, this.smileBase, alpha, this.smileBase);
                } else {
                    // A smile is the rise of symmetry over its baseline. It can turn on only when
                    // allowDetection is true, but it turns off at 0.05 either way.
                    double norm = symmetryAvg - this.smileBase;
                    if (!this.smile && allowDetection && norm >= 0.09) {
                        this.smile = true;
                    } else if (this.smile && norm <= 0.05) {
                        this.smile = false;
                    }

                    if (this.smile) {
                        this.smileHoldMs += dtMs;
                        // A smile held past 15000 ms is absorbed: the baseline jumps to the
                        // current average and the smile ends.
                        if (this.smileHoldMs > 15000.0) {
                            this.smileBase = symmetryAvg;
                            this.smile = false;
                            this.smileHoldMs = 0.0;
                        }
                    } else {
                        this.smileHoldMs = 0.0;
                        // Outside a smile the baseline drifts slowly, with a 2000 ms time
                        // constant, and only while detection is allowed.
                        if (allowDetection) {
                            double alpha = 1 - StrictMath.exp(-dtMs / 2000.0);
                            this.smileBase = Interpolation.blend(symmetryAvg, this.smileBase, alpha, this.smileBase);
                        }
                    }
                }

                // Brow is held off while detection is off, the mouth is open or a smile shows.
                // Zeroing browSettleMs restarts the 1000 ms settle period afterwards, while the
                // existing baseline is kept.
                if (!allowDetection || this.mouthOpen || this.smile) {
                    this.browRaised = false;
                    this.browSettleMs = 0.0;
                    this.browHoldMs = 0.0;
                } else {
                    if (!this.browBaseInit) {
                        this.browBase = browAvg;
                        this.browBaseInit = true;
                        this.browSettleMs = 0.0;
                        this.browHoldMs = 0.0;
                    }

                    if (this.browSettleMs < 1000.0) {
                        this.browSettleMs += dtMs;
                        this.browRaised = false;
                        double alpha = 1 - StrictMath.exp(-dtMs / 150.0);
                        this.browBase = Interpolation.blend(browAvg, this.browBase, alpha, this.browBase);
                    } else {
                        double norm = browAvg - this.browBase;
                        if (!this.browRaised && norm >= 0.06) {
                            this.browRaised = true;
                        } else if (this.browRaised && norm <= 0.03) {
                            this.browRaised = false;
                        }

                        if (this.browRaised) {
                            this.browHoldMs += dtMs;
                            // Same absorption as for the smile, with a 5000 ms limit.
                            if (this.browHoldMs > 5000.0) {
                                this.browBase = browAvg;
                                this.browRaised = false;
                                this.browHoldMs = 0.0;
                            }
                        } else {
                            this.browHoldMs = 0.0;
                        }

                        // The baseline adapts whenever the brow is not raised, including the frame
                        // on which the hold limit just cleared it.
                        if (!this.browRaised) {
                            double alpha = 1 - StrictMath.exp(-dtMs / 2000.0);
                            this.browBase = Interpolation.blend(browAvg, this.browBase, alpha, this.browBase);
                        }
                    }
                }

                // headLast tracks the extreme of the current swing. A move of 10 or more back from
                // it flips headDirection and records a peak, except when leaving the initial
                // direction 0. Example: 0, then 12 (direction 1), then 15 (new extreme), then 4
                // (drop of 11, direction -1, peak stored).
                if (!this.headInit) {
                    this.headLast = headAvg;
                    this.headInit = true;
                    this.headDirection = 0;
                } else {
                    int dir = this.headDirection;
                    if (dir == 0) {
                        if (headAvg - this.headLast >= 10.0) {
                            this.headDirection = 1;
                            this.headLast = headAvg;
                        } else if (this.headLast - headAvg >= 10.0) {
                            this.headDirection = -1;
                            this.headLast = headAvg;
                        }
                    } else if (dir > 0) {
                        if (headAvg > this.headLast) {
                            this.headLast = headAvg;
                        } else if (this.headLast - headAvg >= 10.0) {
                            this.headDirection = -1;
                            this.headLast = headAvg;

                            int peakIdx = this.peakIndex;
                            this.peaks[peakIdx] = this.timeMs;
                            this.peakIndex = (peakIdx + 1) % this.peaks.length;
                            if (this.peakCount < this.peaks.length) {
                                this.peakCount++;
                            }
                        }
                    } else if (headAvg < this.headLast) {
                        this.headLast = headAvg;
                    } else if (headAvg - this.headLast >= 10.0) {
                        this.headDirection = 1;
                        this.headLast = headAvg;

                        int peakIdx = this.peakIndex;
                        this.peaks[peakIdx] = this.timeMs;
                        this.peakIndex = (peakIdx + 1) % this.peaks.length;
                        if (this.peakCount < this.peaks.length) {
                            this.peakCount++;
                        }
                    }
                }

                // Entries fill from index 0 and peakCount stops at 4, so this loop reads only
                // times that were written and counts those within 1200 ms of now.
                int recentPeaks = 0;
                int peakTotal = this.peakCount;
                for (int i = 0; i < peakTotal; i++) {
                    if (this.timeMs - this.peaks[i] <= 1200.0) {
                        recentPeaks++;
                    }
                }

                // Shake starts at three recent reversals and lasts until none is left in the
                // window, which is up to 1200 ms after the last one.
                if (!this.headShake && recentPeaks >= 3) {
                    this.headShake = true;
                } else if (this.headShake && recentPeaks == 0) {
                    this.headShake = false;
                }
            }
        }

        // Outputs are rebuilt on every call, including the reset path, where every entry except 0
        // and 1 is false.
        this.outputs[0] = true;
        this.outputs[1] = this.faceDetected;
        this.outputs[2] = this.mouthOpen;
        // Both eyes closed count as blink; entries 4 and 5 need exactly one side closed, so a
        // double blink sets neither.
        this.outputs[3] = this.leftBlink && this.rightBlink;
        this.outputs[4] = this.rightBlink && !this.leftBlink;
        this.outputs[5] = this.leftBlink && !this.rightBlink;
        this.outputs[6] = this.browRaised;
        this.outputs[7] = this.headShake;
        this.outputs[8] = this.smile;

        // Each slot pairs an expression index (EXPRESSION_NAMES) with a mode (MODE_NAMES).
        for (int i = 0; i < this.activeCount; i++) {
            int expr = this.blinkLeftBuf[i];
            if (expr == 0) {
                this.flags[i] = true;
            } else {
                int mode = this.blinkRightBuf[i];
                // Mode 3 follows the output on every call; every other mode acts only on a rising
                // edge, and any mode other than 0, 1 or 3 toggles.
                if (mode == 3) {
                    this.flags[i] = this.outputs[expr];
                } else if (this.outputs[expr] && !this.prevOutputs[expr]) {
                    if (mode == 0) {
                        this.flags[i] = true;
                    } else if (mode == 1) {
                        this.flags[i] = false;
                    } else {
                        this.flags[i] = !this.flags[i];
                    }
                }
            }
        }

        // The copy comes after the slot loop, so that loop compares against the previous call's
        // outputs.
        int size = this.outputs.length;
        for (int i = 0; i < size; i++) {
            this.prevOutputs[i] = this.outputs[i];
        }
    }
}
