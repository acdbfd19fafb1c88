/*
 * Tests the client dancing alone. dance() writes, or deletes, ClientConfiguration.txt, writes
 * input0.txt and clears the captured output, then builds the client, which reads both files and
 * prints its message codes while being built. The tests then check the parsed fields, the
 * messages, the sound buffer after fillBuffer and the show timer's pace. sample() rebuilds one
 * 16-bit sample from two bytes of targetData, the high byte first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

import org.junit.Test;

/** The client dancing alone, as main() starts it: new OneBitNetDance(0). */
public class OneBitNetDanceTest {
	/**
	 * The melody that stays in place when the input is refused.
	 */
	static final int[] DEFAULT_MELODY = { 0, 0, 0, 0 };

	/** a client started from these ClientConfiguration.txt (none if null) and input0.txt */
	static OneBitNetDance dance(String configuration, String input) throws IOException {
		// Deleting the file first makes a null configuration really mean that there is none.
		new File("ClientConfiguration.txt").delete();
		if (configuration != null)
			Stage.write("ClientConfiguration.txt", configuration);
		Stage.write("input0.txt", input);
		Stage.clearOutput();
		return new OneBitNetDance(0);
	}

	static short sample(OneBitNetDance d, int i) {
		// Masking the low byte keeps its sign from spreading: bytes 0x07 and 0xD0 give 2000, not a
		// negative value.
		return (short) ((d.targetData[i] << 8) | (d.targetData[i + 1] & 0xFF));
	}

	@Test
	public void configurationSetsOptionsAndWithoutAServerTheClientDancesAlone() throws Exception {
		// With no configuration the client prints E018 and dances alone, so its compound melody is
		// just its own melody.
		OneBitNetDance d = dance(null, "150 128 400 4 6 1/1 0 1 2");
		assertTrue(Stage.output().contains("E018"));
		assertFalse(d.NetworkEstablished);
		assertArrayEquals(new int[] { 0, 1, 2 }, d.CompoundMelody);

		// The server address "-:4444" is refused with E016c. Each option line sets its own flag,
		// so Show and Log stay off here.
		d = dance("-:4444\nSolo\nMute\nVerbose\nMagick\nSoundMax 1000\n", "150 128 400 4 6 1/1 0 1 2");
		assertTrue(Stage.output().contains("E016c"));
		assertEquals("Solo", d.nickName);
		assertTrue(d.Muted && d.Verbose && d.Magick && !d.Show && !d.Log);
		assertEquals(1000, d.SoundMax);
		assertFalse(d.NetworkEstablished);

		// Nothing listens on a free port, so the connection fails and the client still dances
		// alone.
		d = dance("localhost:" + Stage.freePort() + "\nSolo\n", "150 128 400 4 6 1/1 0 1 2");
		assertFalse(d.NetworkEstablished);
		assertArrayEquals(new int[] { 0, 1, 2 }, d.CompoundMelody);
	}

	@Test
	public void inputGivesParamsFractionsPausesAndMelodyReducedByDigitSums() throws Exception {
		OneBitNetDance d = dance("-:4444\nSolo\n", "MainPitch: 1500 Duration: 128 Length: 4000 DecayRate: 4 ScaleType: 6\n"
				+ "PolyphonyType: 1/1 -12/5 10/12\nMelody: _ 0 25 _ 3\n");
		// MainPitch 1500 is reduced to its digit sum 1+5+0+0 = 6.
		assertEquals(6.0, d.MainPitch, 0);
		assertEquals(128, d.Duration);
		assertEquals(4000, d.Length);
		assertEquals(4, d.DecayRate);
		// Each fraction becomes its numerator's digit sum, its denominator's digit sum and its
		// sign: -12/5 gives 3, 5, -1 and 10/12 gives 1, 3, 1.
		assertArrayEquals(new int[] { 1, 1, 1, 3, 5, -1, 1, 3, 1 }, d.PolyphonyType);
		// "_" becomes -1, which marks a pause; 25 is still unreduced at this point.
		assertArrayEquals(new int[] { -1, 0, 25, -1, 3 }, d.Melody);
		assertArrayEquals(d.Melody, d.CompoundMelody);

		d = dance("-:4444\nSolo\n", "150 0 400 0 6 1/1 0 1 2"); // a zero counts as 1
		assertEquals(1, d.Duration);
		assertEquals(1, d.DecayRate);
	}

	@Test
	public void inputIsRefusedWithItsMessageAndTheDefaultStateStays() throws Exception {
		// Each input is paired with the message code it must print.
		String[][] refused = { { "150 128 400 4 6 1/1", "E011" }, { "150 128 400 4 6 1/x 0 1", "E029" },
				{ "150 128 400 4 6 1/1 0 1a 2", "E030" }, { "150 128 400 4 6 1/1 1/2", "E031" },
				{ "150 128 400 4 6 1 melody", "E031" } };
		for (String[] input : refused) {
			OneBitNetDance d = dance("-:4444\nSolo\n", input[0]);
			assertTrue(input[0], Stage.output().contains(input[1]));
			assertArrayEquals(input[0], DEFAULT_MELODY, d.Melody);
		}
	}

	@Test
	public void oldNumericPolyphonyTypeStillPlays() throws Exception {
		OneBitNetDance d = dance("-:4444\nSolo\n", "150 128 400 4 6 2 0 1 2");
		// Without a server, a plain number in place of fractions only prints the warning W001 and
		// still yields two fraction triples, so the melody is read.
		assertTrue(Stage.output().contains("W001"));
		assertArrayEquals(new int[] { 1, 1, 1, 2, 3, 1 }, d.PolyphonyType);
		assertArrayEquals(new int[] { 0, 1, 2 }, d.Melody);

		d = dance("-:4444\nSolo\n", "150 128 400 4 6 7 0 1 2");
		// 7 prints E023, but the client still uses two triples and reads the melody.
		assertTrue(Stage.output().contains("E023"));
		assertArrayEquals(new int[] { 1, 1, 1, 1, 2, 1 }, d.PolyphonyType);
		assertArrayEquals(new int[] { 0, 1, 2 }, d.Melody);
	}

	@Test
	public void bufferHoldsWholeOneBitSamplesAtSoundMaxOrSilenceWhenMuted() throws Exception {
		// one voice and three notes of 128 ms: an odd count of samples
		OneBitNetDance d = dance("-:4444\nSolo\nSoundMax 1000\n", "150 128 400 4 6 1/1 0 25 2");
		d.fillBuffer();
		// The buffer holds three notes, each taking two bytes for every sample in 128 ms.
		assertEquals(3 * 2 * OneBitNetDance.getSampleCountFromMs(128), d.bufferLen);
		assertEquals(d.bufferLen, d.targetData.length);
		// 25 has become 7, its digit sum, in the compound melody that fillBuffer builds.
		assertArrayEquals(new int[] { 0, 7, 2 }, d.CompoundMelody);
		boolean high = false, low = false;
		for (int i = 0; i < d.bufferLen; i += 2) {
			short s = sample(d, i);
			// A one-bit sample is either SoundMax or -(SoundMax + 1), so 1000 or -1001 here.
			assertTrue(s == 1000 || s == -1001);
			high |= s == 1000;
			low |= s == -1001;
		}
		assertTrue(high && low);

		// two notes on one sample: 2000, whose low byte alone (0xD0) is negative
		d.bufferLen = 2;
		d.targetData = new byte[2];
		d.placeSample(0, 1000);
		d.placeSample(0, 1000);
		assertEquals(2000, sample(d, 0));
		d.oneBitify();
		assertEquals(1000, sample(d, 0));

		// When muted, every sample in the filled buffer stays 0.
		d = dance("-:4444\nSolo\nMute\n", "150 128 400 4 6 1/1 0 25 2");
		d.fillBuffer();
		for (int i = 0; i < d.bufferLen; i += 2)
			assertEquals(0, sample(d, i));
	}

	@Test
	public void showChangesItsRectanglesAtDurationsPace() throws Exception {
		OneBitNetDance d = dance("-:4444\nSolo\nShow\n", "150 100 400 4 6 1/1 0 1 2");
		assertTrue(d.isShowing());
		TimerTask show = d.colorShowTimerTask;
		// Waits for the show timer's first run before reading its scheduled times.
		assertTrue(Stage.waitFor(() -> show.scheduledExecutionTime() > 0));
		long first = show.scheduledExecutionTime();
		Thread.sleep(450);
		long later = show.scheduledExecutionTime();
		assertTrue(later > first);
		// The show's runs are scheduled at multiples of Duration, which is 100 ms here.
		assertEquals(0, (later - first) % 100);
		// Closes the show's window here, since this class has no @After to do it.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}
}
