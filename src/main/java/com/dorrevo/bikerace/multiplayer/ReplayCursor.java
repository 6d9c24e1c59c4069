/*
 * Places a bike along a recorded run of samples spaced a tenth of a second apart, with coordinates
 * and angles stored multiplied by SCALE. The constructor fixes a cutoff sample from a time and
 * sets hasLoop from how much the bike moves there. placeBike maps a replay time to a sample,
 * interpolates before the cutoff, holds or steps past it after, and passes the result to
 * Bike.applyInput.
 */
package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;

public class ReplayCursor {
    /**
     * Equals 100: stored values are divided by it, so a positionX of 1234 places the bike at
     * 12.34.
     */
    public static float SCALE = (float) Math.pow(10.0, 2.0);
    private SampleRecording samples = null;
    int index;
    boolean hasLoop = false;

    public ReplayCursor(SampleRecording samples, float position) {
        this.samples = samples;

        // A position of 4.27 gives index 42, and the sign is ignored; the clamp keeps the index on
        // the last sample.
        index = (int) (10 * Math.abs(position));
        if (index >= this.samples.getNumSamples())
            index = this.samples.getNumSamples() - 1;


        hasLoop = false;
        // Needs index above 3 so the loop can reach back to sample index - 3, and a following
        // sample to measure the next move. hasLoop is set when the move from index to index + 1 is
        // no larger than the summed movement of the three steps before it.
        if (index < this.samples.getNumSamples() - 1 && index > 3) {
            long averageMove = 0;
            for (int i = 0; i < 3; i++) {
                final PlayerEntry previousSample = samples.getSample(index - i);
                final PlayerEntry prePreviousSample = samples.getSample(index - i - 1);

                averageMove +=
                        Math.abs(previousSample.positionX - prePreviousSample.positionX) +
                                Math.abs(previousSample.positionY - prePreviousSample.positionY) +
                                Math.abs(previousSample.angle - prePreviousSample.angle);
            }

            final PlayerEntry nextSample = samples.getSample(index + 1);
            final PlayerEntry currentSample = samples.getSample(index);
            float thisMove = Math.abs(nextSample.positionX - currentSample.positionX) +
                    Math.abs(nextSample.positionY - currentSample.positionY) +
                    Math.abs(nextSample.angle - currentSample.angle);
            if (thisMove <= averageMove)
                hasLoop = true;
        }
    }

    public void placeBike(final float replayTime, Bike bike) {
        // With replayTime 2.37, replayIndex is 23 and interpolationValue about 0.7, the share of
        // the way from sample 23 to sample 24.
        final int replayIndex = (int) (replayTime * 10);
        final float interpolationValue = replayTime * 10 - replayIndex;

        final float oldX = bike.getTorsoPosition().x;
        final float oldY = bike.getTorsoPosition().y;
        final float oldAngle = bike.getAngleRadians();
        try {
            // Interpolate
            if (replayIndex < samples.getNumSamples()) {
                PlayerEntry currentSample;
                // Before the cutoff the sample at the replay index is used; after it the bike
                // steps to index + 1 when hasLoop is set, or stays on the cutoff sample.
                if (replayIndex < index)
                    currentSample = samples.getSample(replayIndex);
                else if (replayIndex > index && hasLoop)
                    currentSample = samples.getSample(index + 1);
                else
                    currentSample = samples.getSample(index);

                float posX = currentSample.positionX / SCALE;
                float posY = currentSample.positionY / SCALE;
                float angle = currentSample.angle / SCALE;

                if (replayIndex < index || (replayIndex == index && hasLoop)) {
                    final PlayerEntry nextSample = samples.getSample(replayIndex + 1);
                    float nextPosX = nextSample.positionX / SCALE;
                    float nextPosY = nextSample.positionY / SCALE;
                    float nextAngle = nextSample.angle / SCALE;

                    posX = posX * (1 - interpolationValue) + nextPosX * interpolationValue;
                    posY = posY * (1 - interpolationValue) + nextPosY * interpolationValue;
                    // Shifts the current angle by a full turn when the two angles straddle the
                    // wrap, so 3.1 and -3.1 blend through -3.14 rather than through zero.
                    if (nextAngle - angle > Math.PI)
                        angle += 2.0 * Math.PI;
                    else if (nextAngle - angle < -Math.PI)
                        angle -= 2.0 * Math.PI;
                    angle = angle * (1 - interpolationValue) + nextAngle * interpolationValue;
                }
                float dt = 0.1f;
                bike.applyInput(posX, posY, angle, dt);
            }
        } catch (Exception e) {
            if (BuildFlags.isDebug()) {
                e.printStackTrace();
            }
            // Any failure, such as a sample index out of range, puts the bike back where it was
            // before the call.
            bike.applyInput(oldX, oldY, oldAngle, 0.1f);
        }

    }
}
