/*
 * Records a bike's path during a level as fixed-rate samples of position and angle. Each record
 * call maps level time to a slot at ten per second, fills skipped slots with the current pose, and
 * ignores slots already taken. finish forces a final sample, pads the end, hands over the
 * recording and starts a new empty one. Times above 120 seconds are rejected.
 */
package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;

public class PathRecorder
{
	/**
	 * Collects the current run; finish replaces it, so the next record call starts from an empty
	 * recording.
	 */
	private SampleRecording recorder = new SampleRecording();

	public void record(Bike bike, float levelTime)
	{
		recordSamples(bike, levelTime, false);
	}

	private void recordSamples(Bike bike, float levelTime, boolean isLastSample)
	{
		if (!isValidTime(levelTime))
		{
			return;
		}

		// Ten samples per second; for example, levelTime 0.35 gives slot 3.
		int sampleIndex = (int) (levelTime * 10f);

		// Skip samples that don't need to be recorded now.
		boolean ignoreSample = (recorder.getNumSamples() - 1 == sampleIndex && !isLastSample)
				|| (recorder.getNumSamples() > sampleIndex && !isLastSample);

		// A sample is written only when its slot lies beyond those recorded so far, unless it is
		// the final sample. For example, with 4 samples stored, slots 0 to 3 are skipped, but slot
		// 3 is still written on finish.
		if (!ignoreSample)
		{
			// Position and angle are stored as longs scaled by ReplayCursor.SCALE, so the replay
			// side must divide by the same factor.
			long posX = (long) (bike.body.position.x * ReplayCursor.SCALE);
			long posY = (long) (bike.body.position.y * ReplayCursor.SCALE);
			long angle = (long) (bike.getAngleRadians() * ReplayCursor.SCALE); // angle * SCALE

			// Fill gaps with current bike position.
			for (int i = recorder.getNumSamples(); i < sampleIndex; i++)
			{
				// With 1 sample stored and slot 3 due, this adds slots 1 and 2 with the current
				// pose before the pose at slot 3 is added.
				recorder.addSample(new PlayerEntry(posX, posY, angle));
			}

			// Add current bike position.
			recorder.addSample(new PlayerEntry(posX, posY, angle));
		}
	}

	/**
	 * Finishing at 2.0 s with 20 samples stored adds slot 20 and then three copies of it,
	 * returning 24 samples.
	 */
	public SampleRecording finish(Bike bike, float levelTime)
	{
		SampleRecording recording;

		// An out-of-range time yields an empty recording and a logged error instead of a partial
		// path.
		if (!isValidTime(levelTime))
		{
			recording = new SampleRecording();
			recording.clear();
			Throwable t = new Throwable();
			AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "finish with time: " + levelTime, t);
		}
		else
		{
			recordSamples(bike, levelTime, true);
			PlayerEntry lastPoint = null;
			// The length check matters because the final sample can itself be skipped, for example
			// when the time is negative, which would leave the recording empty.
			if (recorder.getNumSamples() > 0)
			{
				lastPoint = recorder.getLastSample();
			}
			if (lastPoint != null)
			{
				// repeat the last point three more times at the end of the recording
				recorder.addSample(new PlayerEntry(lastPoint.positionX, lastPoint.positionY, lastPoint.angle));
				recorder.addSample(new PlayerEntry(lastPoint.positionX, lastPoint.positionY, lastPoint.angle));
				recorder.addSample(new PlayerEntry(lastPoint.positionX, lastPoint.positionY, lastPoint.angle));
			}

			recording = recorder;
		}

		// Resets after both branches, so a recorder is never shared between two returned
		// recordings.
		recorder = new SampleRecording();
		recorder.clear();

		return recording;
	}

	/**
	 * Accepts up to 120 seconds, which is slot 1200 at ten samples per second.
	 */
	private boolean isValidTime(float levelTime)
	{
		return levelTime <= 120 && ((int) (levelTime * 10f) <= 1200);
	}
}
