import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NetDanceServer {

	private int PortNumber;
	boolean listening;

	public Vector<NetDanceServerThread> clientList = new Vector<NetDanceServerThread>();
	public String[] OverallParamValues;

	public String[] OverallParams = {"MainPitch", "Duration", "Length",
			"DecayRate", "ScaleType", "PolyphonyType"};
	// The ordering in this list is the one which will be accepted when clients
	// ask for change of params. Thus if you want to add a new parameter you have
	// just to add it to the list of OverallParams, and the corresponding default
	// setting in OverallParamValues.

	public String Melody;
	int IdentifierCounter = 0;
	Lock clientListLock;

	public NetDanceServer() {
		// Defaults pair by position with OverallParams, so both arrays must keep the same length
		// and order.
		OverallParamValues = new String[]{"150", "128", "400", "4", "6", "1/1 1/2"};
		Melody = "0";

		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		try {// Reading Configuration File
			fileReader = new FileReader("ServerConfiguration.txt");            
			bufferedReader = new BufferedReader(fileReader);
			try {
				// Only the first line of the file is read, as the port number; on any failure the
				// constructor returns before the server starts.
				PortNumber = Integer.parseInt(bufferedReader.readLine());
				System.out.println("Port Number = " + PortNumber);
				bufferedReader.close();
				fileReader.close();
			} catch(NumberFormatException e) {
				System.out.println("Invalid file: ServerConfiguration.txt");
				bufferedReader.close();
				return;
			} catch(IOException e) {
				System.out.println("Invalid file: ServerConfiguration.txt");
				return;
			}
		} catch(IOException e) {
			System.out.println(
					"Couldn't read from file ServerConfiguration.txt");
			return;
		}

		try {
			// Execute blocks until the server stops, so the constructor does not return while
			// clients are being served.
			Execute();
		} catch (IOException e) {
			System.out.println(e);			
		}
	}

	void lockClientList() {
		clientListLock.lock();
	}

	void unlockClientList() {
		clientListLock.unlock();
	}

	public String GetMelody() {
		return Melody;
	}

	
	public int UpdateParams(String LocalParamValues){
		// Values must come in the order of OverallParams; fewer tokens than parameters leaves
		// every value unchanged and returns -1.
		String[] elements = LocalParamValues.split("\\s+");// splits at any whitespace
		if (elements.length < OverallParams.length)
			return -1;
		lockClientList(); // get reads them under this lock
		// Example: "150 128 400 4 6 1/1 1/2" stores "1/1 1/2" as PolyphonyType.
		for (int i = 0; i < OverallParams.length; i++)
			OverallParamValues[i]=elements[i];
		// any extra elements are appended to the last parameter
		for (int i = OverallParams.length; i < elements.length; i++)
			OverallParamValues[OverallParams.length-1]+=" "+elements[i];
		unlockClientList();
		return 0;

	}

	public void UpdateMelody() {
		int i,j;
		lockClientList();
		// Sized under the lock, so the list cannot change length while the arrays are filled and
		// read.
		int m[] = new int[clientList.size()];
		String melo[][] = new String[clientList.size()][];
		int maxlength=0;
		for (i = 0; i < clientList.size(); i++) {
			m[i]=0;
			melo[i] = clientList.elementAt(i).GetMelody().split("[^\\w-]+");// splits
			// at
			// any
			// non-word
			// character but the minus of a pause (-1)
			if (melo[i].length > maxlength)
				maxlength = melo[i].length;
		}

		// First we create an array "melo" which is again an array of arrays of strings!
		// It looks like this:
		// melo[0][x] will be numbers of array
		// melo[1][x] will be numbers of array
		// ... etc.

		StringBuilder sb = new StringBuilder();
		// Round robin: each pass takes one token from every client, and a shorter melody wraps to
		// its start. With "1 2 3" and "7" the result is "1 7 2 7 3 7". An empty client list gives
		// an empty Melody.
		for (j=0;j<maxlength;j++){
			for (i = 0; i < clientList.size(); i++) {
				sb.append(" "+melo[i][m[i]++]);
				if (m[i]==melo[i].length) m[i] = 0;
			}
		}
		Melody = sb.toString().trim(); // This will get rid of any starting or trailing whitespace

		unlockClientList();
	}

	/**
	 * Matches by the client's identifier, not its position; an unknown identifier leaves the list
	 * unchanged.
	 */
	public void remove(int index) {
		lockClientList();
		int i;
		for (i = 0; i < clientList.size(); i++) {
			if (clientList.elementAt(i).GetIndex() == index) {
				clientList.remove(i);
				break;
			}
		}
		System.out.println("There are " + clientList.size() + " clients left.");

		unlockClientList();
	}

	public void StopServerIfNoClients() {
		if (clientList.size()==0) {// if this is the last client we close the
			// server socket by forcing a connection...
			listening=false;
			try {
				InetAddress netAddress = InetAddress.getLocalHost();
				// listening is cleared first, so this connection to our own port only wakes the
				// blocked accept, and the loop then exits.
				Socket kkSocket = new Socket(netAddress.getHostAddress(), PortNumber);
				kkSocket.close();
			} catch (UnknownHostException e) {
				System.err.println("Don't know about host");
				System.exit(1);
			} catch (IOException e) {
				System.err.println("Couldn't get I/O for the connection");
				System.exit(1);
			}                
		}
	}

	public void Execute() throws IOException {

		ServerSocket serverSocket = null;
		listening = true;
		System.out.println("Server started");
		try {
			serverSocket = new ServerSocket(PortNumber);
		} catch (IOException e) {
			System.err.println("Could not listen on port: " + PortNumber);
			System.exit(-1);
		}
		// lockClientList and unlockClientList can be used only after this lock exists.
		clientListLock = new ReentrantLock();
		while (listening) {
			/*
			 * This is somewhat confusing. There are three sockets...
			 * serverSocket is the one in which the serverApp sits and listens
			 * for connections and the other two (clientSocket on the server
			 * end and kkSocket on the client end are the two ends of the
			 * connection
			 */
			Socket clientSocket = serverSocket.accept();
			if (!listening)// to exit gracefully
				break;

			NetDanceServerThread NewClient = new NetDanceServerThread(
					clientSocket, this,IdentifierCounter++);

			clientListLock.lock();
			try {
				clientList.addElement(NewClient);
			} finally {
				clientListLock.unlock();
			}

			// The client is added before its thread starts, so its first get already lists it.
			NewClient.start();
			// Recomputes the merged melody with the newcomer's default melody included.
			UpdateMelody();
			System.out.println("There are " + clientList.size() + " clients.");					
		}
		System.out.println("Last client left. Exiting program. ");
		serverSocket.close();

	}

	public static void main(String[] args) {
		new NetDanceServer();
	}

}
