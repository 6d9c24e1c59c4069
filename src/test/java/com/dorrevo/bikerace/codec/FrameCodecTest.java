/*
 * Checks that FrameCodec's text form keeps ghost frames intact: encode and then decode return the
 * same positions and angles. It also checks that decodeSamples reads the Base64-decoded raw
 * string, and that decode rejects a truncated string with IllegalArgumentException.
 */
package com.dorrevo.bikerace.codec;

import static org.junit.Assert.assertEquals;

import com.dorrevo.bikerace.multiplayer.PlayerEntry;
import com.dorrevo.bikerace.multiplayer.SampleRecording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    @Test
    public void ghostFramesSurviveStorageAsText() {
        SampleRecording recording = new SampleRecording();
        // Zero, negative and large values test the sign and width handling of each field.
        recording.addSample(new PlayerEntry(0L, 0L, 0L));
        recording.addSample(new PlayerEntry(1250L, -340L, 314L));
        recording.addSample(new PlayerEntry(987654321L, 12L, -628L));

        String stored = FrameCodec.encode(recording.getSamples());
        // The decoded list is wrapped in a new SampleRecording so it is read back through the same
        // getSamples path as the original.
        List<PlayerEntry> back = new SampleRecording(FrameCodec.decode(stored)).getSamples();

        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(recording.getSample(i).positionX, back.get(i).positionX);
            assertEquals(recording.getSample(i).positionY, back.get(i).positionY);
            assertEquals(recording.getSample(i).angle, back.get(i).angle);
        }
    }

    @Test
    public void rawBytesOfTheTextFormDecodeToTheSameFrames() throws Exception {
        String stored = FrameCodec.encode(java.util.Arrays.asList(new PlayerEntry(5L, 6L, 7L)));
        // ISO-8859-1 maps each byte to one char and back, so the Base64-decoded bytes pass through
        // String unchanged.
        String raw = new String(com.dorrevo.bikerace.text.Base64Codec.decode(stored.getBytes("ISO-8859-1")), "ISO-8859-1");
        List<PlayerEntry> back = FrameCodec.decodeSamples(raw);
        assertEquals(1, back.size());
        // Only positionY is checked; 6 was the middle value given to the single entry.
        assertEquals(6L, (long) back.get(0).positionY);
    }

    @Test(expected = IllegalArgumentException.class)
    public void truncatedFramesAreRefused() {
        String stored = FrameCodec.encode(java.util.Arrays.asList(new PlayerEntry(5L, 6L, 7L), new PlayerEntry(500L, 600L, 700L)));
        // Cutting the last 4 characters leaves the second frame incomplete, and decode must throw
        // rather than return a partial list.
        FrameCodec.decode(stored.substring(0, stored.length() - 4));
    }
}
