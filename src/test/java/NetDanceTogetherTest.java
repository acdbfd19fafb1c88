/*
 * Runs real OneBitNetDance clients against a server that Stage.serve starts in this JVM, or starts
 * their main() as processes of their own. The tests check what reaches the server, the Swing
 * windows and the log files. join writes ClientConfiguration.txt before constructing a client,
 * which reads it, together with input0.txt, while it is being built. Windows are found through
 * Frame.getFrames() by title, and every frame is disposed after each test so that a title cannot
 * match a window left by an earlier test. A process client is driven through its standard input,
 * where "0" then Enter stops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/** Clients of a server that runs in the same test; they open their windows and play on the sound device. */
public class NetDanceTogetherTest {
	/**
	 * Keeps a blocked socket read, window or child process from stalling the whole run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@After
	public void closeWindows() {
		// Frames stay open between tests unless disposed, and texts() would then also read windows
		// left by earlier tests.
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	static OneBitNetDance join(int port, String nick, String options) throws Exception {
		// The configuration holds host:port on the first line, the nick on the second, then
		// options one per line.
		Stage.write("ClientConfiguration.txt", "localhost:" + port + "\n" + nick + "\n" + options);
		return new OneBitNetDance(0);
	}

	/** the texts of the labels and text areas in the windows of that title */
	static List<String> texts(String title) {
		List<String> texts = new ArrayList<>();
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals(title))
				for (java.awt.Component c : ((JFrame) f).getContentPane().getComponents())
					if (c instanceof JLabel)
						texts.add(((JLabel) c).getText());
					else if (c instanceof JTextArea)
						texts.add(((JTextArea) c).getText());
		return texts;
	}

	@Test
	public void savedInputReachesTheServerAndEveryPlayersWindows() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		// Six params, the fraction 1/1, then the melody 0 1 2, which both clients read while they
		// are built.
		Stage.write("input0.txt", "150 128 400 4 6 1/1 0 1 2");
		OneBitNetDance ann = join(port, "Ann", "");
		OneBitNetDance bob = join(port, "Bob", "Magick\n");
		assertTrue(ann.NetworkEstablished && bob.NetworkEstablished);
		// Bob joined second, so the server gave him index 1.
		assertEquals(1, bob.Identifier);
		ann.compoundMelodyWindow.commandArea.setText("150 128 400 4 6 1/1 7 7");
		ann.compoundMelodyWindow.menuItemSave.doClick(); // File > Save
		// Save writes the command area's text to input0.txt exactly as typed.
		assertEquals("150 128 400 4 6 1/1 7 7", Files.readString(Path.of("input0.txt")));
		// Running Ann's client makes it reread input0.txt and send 7 7 to the server.
		new Thread(ann, "Ann").start(); // dances and rereads the input

		// Ann's 7 7 is repeated to match Bob's three notes, and her notes come first at each step:
		// 7 0, 7 1, 7 2.
		int[] compound = { 7, 0, 7, 1, 7, 2 };
		assertTrue(Stage.waitFor(() -> {
			// Bob's compound melody is refreshed only when he fills his buffer, so the check polls
			// through fillBuffer until the server's update arrives.
			bob.fillBuffer();
			return Arrays.equals(compound, bob.CompoundMelody);
		}));
		assertTrue(texts("Compound Melody").contains("7 0 7 1 7 2"));
		assertTrue(bob.compoundMelodyWindow.commandArea.getText().contains("MainPitch: 150"));
		// The Conjunction window shows one step per line, each note followed by a space.
		assertEquals("7 0 " + System.lineSeparator() + "7 1 " + System.lineSeparator() + "7 2 ",
				texts("Conjunction").get(0));
		// the player types a new fraction at the end of the window's text while an update comes
		JTextArea area = bob.compoundMelodyWindow.commandArea;
		// Putting the caret at the end makes the text look like a fraction still being typed.
		area.setText(area.getText() + " 3/");
		area.setCaretPosition(area.getText().length());
		bob.compoundMelodyWindow.updateCommandArea("150 128 400 4 6 1/1 7 7");
		// After the update, the area holds only the params and fraction: both the typed " 3/" and
		// the update's melody 7 7 are left out.
		assertEquals("150 128 400 4 6 1/1", area.getText());
		// The list should hold each nick with that player's input after the fractions, together
		// with the "All:" entry for the compound melody.
		List<Object> all = Arrays.asList(bob.everyPlayerMelodyWindow.participantInput.toArray());
		assertTrue(all.toString(), all.containsAll(Arrays.asList("Ann", " 7 7", "Bob", "All:", "7 0 7 1 7 2",
				"Duration: 128", "PolyphonyType: 1/1")));

		ann.kill();
		// Killing Ann first and waiting lets the server drop her; once Bob also leaves, the server
		// has no client left and stops.
		Thread.sleep(300); // the server lets Ann go before Bob leaves
		bob.kill();
		assertTrue(Stage.waitFor(ann::HasEnded));
		server.join(10000);
		assertFalse(server.isAlive());
	}

	@Test
	public void inputWithoutAFractionIsRefusedWithAServer() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		// The sixth item is 1 instead of a fraction, which a client with a server refuses with
		// E025, keeping the default melody.
		Stage.write("input0.txt", "150 128 400 4 6 1 0 1 2");
		OneBitNetDance eve = join(port, "Eve", "");
		assertTrue(Stage.output().contains("E025"));
		assertArrayEquals(new int[] { 0, 0, 0, 0 }, eve.Melody);
		eve.kill();
		server.join(10000);
	}

	/** main() in a process of its own, printing to printed */
	static Process startMain(ByteArrayOutputStream printed) throws Exception {
		// Starts the same java binary with this JVM's class path. Merging error output into
		// standard output lets printed catch every message.
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "OneBitNetDance").redirectErrorStream(true).start();
		// Copies the child's output until it ends, so the child cannot block on a full pipe. A
		// read error just ends the copy.
		new Thread(() -> {
			try {
				client.getInputStream().transferTo(printed);
			} catch (java.io.IOException e) {
			}
		}).start();
		return client;
	}

	/** types "0" then Enter: the client exits with 0 */
	static void stopWithZero(Process client, ByteArrayOutputStream printed) throws Exception {
		OutputStream keys = client.getOutputStream();
		keys.write("0\n".getBytes());
		keys.flush();
		// Waits at most 20 s, then kills the process in any case so it cannot outlive the test.
		// The check on exited comes before exitValue(), which can only be read from a process that
		// has ended.
		boolean exited = client.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
		client.destroyForcibly();
		assertTrue(printed.toString(), exited);
		assertEquals(printed.toString(), 0, client.exitValue());
	}

	/** main() with a server that hangs up after the welcome: E012, and "0" still stops the client */
	@Test
	public void clientWhoseServerHangsUpStillStopsAtZero() throws Exception {
		// Port 0 gives a free port to a server socket that stands in for the server and speaks the
		// protocol by hand.
		try (ServerSocket hangsUp = new ServerSocket(0)) {
			Stage.write("ClientConfiguration.txt", "localhost:" + hangsUp.getLocalPort() + "\nLeft\n");
			Stage.write("input0.txt", "150 128 400 4 6 1/1 0 1 2");
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			Process client = startMain(printed);
			try (Socket s = hangsUp.accept()) {
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine(); // the nick
				// Sends the index and the welcome, then shutdownOutput ends the stream, so the
				// client's next read finds it closed and prints E012.
				s.getOutputStream().write("0\nWelcome\n".getBytes());
				s.shutdownOutput();
				assertTrue(Stage.waitFor(() -> printed.toString().contains("E012")));
				stopWithZero(client, printed);
			}
		}
	}

	/** main(), in a process of its own: it plays, rereads and logs until "0" then Enter, says bye and exits */
	@Test
	public void clientLogsEachStateUntilZeroStopsIt() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		// The Log option makes the client write each state and its sound to a log folder.
		Stage.write("ClientConfiguration.txt", "localhost:" + port + "\nStopper\nLog\n");
		Stage.write("input0.txt", "150 128 400 4 6 1/1 0 1 2");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		Process client = startMain(printed);
		assertTrue(Stage.waitFor(() -> printed.toString().contains("Server: Welcome")));
		// The pauses let the client play the first input, then notice the rewritten input0.txt and
		// play it as a second state.
		Thread.sleep(1000);
		Stage.write("input0.txt", "150 128 400 4 6 1/1 3 4");
		Thread.sleep(1500);
		stopWithZero(client, printed);
		assertTrue(printed.toString().contains("Server: bye"));
		server.join(10000);
		assertFalse(server.isAlive());

		// Log folders are named by fixed-width runs of digits separated by hyphens, so sorting by
		// name puts the latest folder last.
		File[] logs = new File(".").listFiles(f -> f.getName().matches("\\d{4}(-\\d\\d){5}"));
		Arrays.sort(logs);
		File log = logs[logs.length - 1];
		long recorded = new File(log, "0").length();
		// Inside the folder, file "0" holds the recorded sound; its size must be even because each
		// sample takes two bytes.
		assertTrue(recorded > 0 && recorded % 2 == 0);
		// One line is written per state played: the one in place before input0.txt was read, then
		// each input in order, each with MainPitch printed as a double and ending in -1.
		assertEquals(Arrays.asList("300.0 58 200 4 6 1/1 1/2 0 0 0 0 -1", "150.0 128 400 4 6 1/1 0 1 2 -1",
				"150.0 128 400 4 6 1/1 3 4 -1"), Files.readAllLines(new File(log, "0.txt").toPath()));
	}
}
