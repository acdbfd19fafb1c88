import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helpers for the tests, which run in target/test-run: the files that the
 * programs read from their working directory, the captured standard output
 * and a server serving in a thread of its own.
 */
class Stage {
	/**
	 * Keeps the real standard output, so printed text still shows on the console.
	 */
	private static final PrintStream console = System.out;
	private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();

	static {
		// Every byte goes both to the capture and to the console. Only what is printed after Stage
		// is first used gets captured.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				captured.write(b);
				console.write(b);
			}
		}, true));
	}

	/** forget what was printed so far */
	static void clearOutput() {
		captured.reset();
	}

	/** all that was printed since the last clearOutput() */
	static String output() {
		return captured.toString();
	}

	static void write(String file, String text) throws IOException {
		Files.writeString(Path.of(file), text);
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** waits until the check holds, for ten seconds at the most */
	static boolean waitFor(java.util.function.BooleanSupplier check) throws InterruptedException {
		// At most 100 pauses of 100 ms, then one last check gives the result.
		for (int i = 0; i < 100 && !check.getAsBoolean(); i++)
			Thread.sleep(100);
		return check.getAsBoolean();
	}

	/** a NetDanceServer on that port, started as its main() does, listening when this returns */
	static Thread serve(int port) throws Exception {
		// The configuration holds just the port.
		write("ServerConfiguration.txt", port + "\n");
		clearOutput();
		Thread server = new Thread(NetDanceServer::new, "server");
		server.start();
		// The result is not checked; if the message never comes, this still returns after ten
		// seconds.
		waitFor(() -> output().contains("Server started"));
		Thread.sleep(300);
		return server;
	}
}
