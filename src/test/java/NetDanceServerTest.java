/*
 * Tests the server over plain sockets. Stage.serve writes the port into the server's
 * configuration, starts the server in a thread of its own and returns once it is listening. Each
 * Peer then sends a nick and reads back an index and a welcome. A put sends params, melody and
 * input lines closed by "end lines". A get is answered by "N", or by the whole state with one part
 * per client, each closed by "end part", and the whole closed by "end lines". Each test lets its
 * peers go before joining the server thread, because the server stops once its last client has
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class NetDanceServerTest {
	/**
	 * Bounds each test, since a socket read or a join that gets no answer would otherwise block
	 * the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/** a client of the server on a plain socket */
	static class Peer {
		final Socket socket;
		final PrintWriter out;
		final BufferedReader in;
		/** the server's first two answers: this client's index and its welcome */
		final String index, welcome;

		/** joins the server with that nick */
		Peer(int port, String nick) throws IOException {
			socket = new Socket("localhost", port);
			// With this read timeout, a readLine that gets no answer throws after 10 s instead of
			// hanging until the rule's 60 s.
			socket.setSoTimeout(10000);
			// Autoflush sends each println at once; without it, say() would wait for the answer to
			// lines still sitting in the buffer.
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			out.println(nick);
			// The order is fixed: the index comes first, then the welcome, for example "0" then
			// "Welcome" for the first client.
			index = in.readLine();
			welcome = in.readLine();
		}

		/** sends the lines and reads the first line of the answer */
		String say(String... lines) throws IOException {
			for (String line : lines)
				out.println(line);
			// Only the first answer line is read; callers that expect more lines read them from in
			// themselves, as get() and the second put in the test below do.
			return in.readLine();
		}

		String put(String params, String melody, String input) throws IOException {
			// The input argument may hold line separators, so it can span several lines before the
			// "end lines" terminator.
			return say("put", params, melody, input, "end lines");
		}

		/** says bye, then gives the server the time to let this client go */
		void leave() throws Exception {
			assertEquals("bye", say("bye"));
			// Without this pause, the next step could still see this client in the state, as the
			// get after Ann leaves would.
			Thread.sleep(300);
		}

		/** the lines of a whole answer to get, up to "end lines" */
		List<String> get() throws IOException {
			List<String> lines = new ArrayList<>();
			lines.add(say("get"));
			// Stops at once on "N", which means nothing changed; otherwise it reads until the last
			// line is "end lines". A missing line ends the loop through the socket's 10 s timeout.
			while (!lines.get(0).equals("N") && !lines.get(lines.size() - 1).equals("end lines"))
				lines.add(in.readLine());
			return lines;
		}
	}

	@Test
	public void startReportsMissingOrInvalidConfiguration() throws Exception {
		// Deleting the file makes the first constructor fail to read it; the second gets a file
		// that holds only the word port and reports it invalid.
		new File("ServerConfiguration.txt").delete();
		// Clearing first means the check below sees only this constructor's messages.
		Stage.clearOutput();
		new NetDanceServer();
		assertTrue(Stage.output().contains("Couldn't read from file ServerConfiguration.txt"));

		Stage.write("ServerConfiguration.txt", "port\n");
		new NetDanceServer();
		assertTrue(Stage.output().contains("Invalid file: ServerConfiguration.txt"));
	}

	@Test
	public void serverListensOnItsPortAndWelcomesEachClientWithItsIndex() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		assertTrue(Stage.output().contains("Port Number = " + port));
		Peer ann = new Peer(port, "Ann");
		Peer bob = new Peer(port, "Bob");
		// Indices follow the order of joining, starting at 0.
		assertEquals(Arrays.asList("0", "Welcome", "1", "Welcome"),
				Arrays.asList(ann.index, ann.welcome, bob.index, bob.welcome));
		ann.leave();
		bob.leave();
		server.join(10000);
	}

	@Test
	public void putReplacesParamsInterleavesMelodiesAndKeepsInputAfterFractions() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		Peer ann = new Peer(port, "Ann");
		Peer bob = new Peer(port, "Bob");
		assertEquals("Ok.", ann.put("200 100 300 5 10 1/1 -1/2", "1 -1 3",
				"MainPitch: 200 100 300 5 10 1/1 -1/2" + System.lineSeparator() + "1 _ 3"));
		List<String> state = bob.get();
		// Bob has put nothing, so 0 follows each of Ann's notes: 1 -1 3 becomes 1 0 -1 0 3 0. "2"
		// counts the parts, and Ann's part keeps only the input after her last fraction -1/2.
		assertEquals(Arrays.asList("more lines", "200", "100", "300", "5", "10", "1/1 -1/2", "1 0 -1 0 3 0", "2",
				"Ann", "0", "", "1 _ 3", "", "end part"), state.subList(0, 15));

		// Three params are too few. The error line is followed by an "Ok." that must be read off
		// here, or the next get would read it as its own answer.
		assertEquals("Wrong number of arguments, should be at least 6.", ann.put("1 2 3", "4", "1 2 3 4"));
		assertEquals("Ok.", ann.in.readLine());
		// The fractions line, at index 6, still holds Ann's earlier 1/1 -1/2, so the refused put
		// changed nothing.
		assertEquals("1/1 -1/2", bob.get().get(6));
		ann.leave();
		bob.leave();
		server.join(10000);
	}

	@Test
	public void getSendsTheWholeStateOnlyWhenItChanged() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		Peer ann = new Peer(port, "Ann");
		assertEquals("Ok.", ann.put("150 128 400 4 6 1/1 1/2", "0 1", "150 128 400 4 6 1/1 1/2 0 1"));
		// Alone, Ann's compound melody is her own "0 1" and the part count is 1; her part lists
		// each parameter under its label.
		assertEquals(Arrays.asList("more lines", "150", "128", "400", "4", "6", "1/1 1/2", "0 1", "1", "Ann", "0",
				"MainPitch: 150", "Duration: 128", "Length: 400", "DecayRate: 4", "ScaleType: 6",
				"PolyphonyType: 1/1 1/2 0 1", "", "end part", "end lines"), ann.get());
		// A second get with no change between is answered by "N" alone.
		assertEquals(Arrays.asList("N"), ann.get());

		Peer bob = new Peer(port, "Bob");
		bob.put("150 128 400 4 6 1/1", "5", "5");
		List<String> state = ann.get();
		// Bob's one note is repeated against each of Ann's: 0 1 with 5 gives 0 5 1 5.
		assertEquals("0 5 1 5", state.get(7));
		assertEquals(Arrays.asList("Bob", "1", "5", "", "end part", "end lines"),
				state.subList(state.size() - 6, state.size()));
		ann.leave();
		bob.leave();
		server.join(10000);
	}

	@Test
	public void leavingRemovesTheClientAndTheLastOneStopsTheServer() throws Exception {
		int port = Stage.freePort();
		Thread server = Stage.serve(port);
		Peer ann = new Peer(port, "Ann");
		Peer bob = new Peer(port, "Bob");
		assertEquals("Error! Type a command (get, put, bye, melody or param change). You entered: dance",
				ann.say("dance"));
		// An unknown command is answered by an error that echoes it, and the connection still
		// takes the put that follows.
		assertEquals("Ok.", ann.put("150 128 400 4 6 1/1", "7 7 7", "7 7 7"));
		ann.leave();
		List<String> state = bob.get();
		// Once Ann has left, the compound melody loses her 7 7 7 and the count drops to 1, with
		// Bob as the first part.
		assertEquals(Arrays.asList("0 0", "1", "Bob"), state.subList(7, 10));

		// Closing without bye is still noticed by the server, which then stops because no client
		// is left.
		bob.socket.close(); // a lost connection
		server.join(10000);
		assertFalse(server.isAlive());
		assertTrue(Stage.output().contains("Last client left."));
	}
}
