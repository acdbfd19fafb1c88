import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * OneBitNetDance for client.<br>
 * It uses
 * <ul>
 * <li>
 * configuration file ClientConfiguration.txt
 * <li>
 * input file input#.txt, where # = index
 * </ul>
 * from these configuration parameters:<br>
 * IP;
 * <ul>
 * <li>
 * Nick
 * <li>
 * Mute - do not play sounds
 * <li>
 * Verbose
 * <li>
 * Show - graphic show
 * <li>
 * Log
 * <li>
 * SoundMax
 * </ul>
 */
public class OneBitNetDance extends JPanel implements Runnable {
	/**
	 * Constants to determine MAX number of players
	 */
	public final static int MaxPlayers = 10;
	/**
	 * current seed for pseudo random number generator
	 */
	int seed;
	/**
	 * current multiplier for pseudo random number generator
	 */
	int multiplier;
	/**
	 * current increment for pseudo random number generator
	 */
	int increment;
	/**
	 * timer to trigger change of colors
	 */
	private Timer colorChangeTimer;
	/**
	 * task for timer
	 */
	ColorShowTimerTask colorShowTimerTask;
	/**
	 * instance of Netdancelistener, which makes all network communication 
	 */
	NetDanceListener netDanceListener;
	/**
	 * thread for NetDanceListener
	 */
	Thread receiver;
	/**
	 * counter of color animation changes
	 */
	private int timecounter;
	/**
	 * number of tabs in graphic (horizontal) direction
	 */
	private int tabX; 
	/**
	 * number of tabs in graphic (vertical) direction
	 */
	private int tabY;
	/**
	 * working period of this client
	 */
	int period;
	/**
	 * horizontal graphic color scale
	 */
	private Color ColorScale1[];
	/**
	 * vertical graphic color scale
	 */
	private Color ColorScale2[];
	/**
	 * my JFrame
	 */
	private JFrame myFrame;
	public final static int CHOIRCOUNT = 1;
	public final static int SCALE6LEN = 15;
	public final static int SCALE10LEN = 20;
	private enum States {
		IDLE, WAIT_PUT_RESPONSE, WAIT_GETI_RESPONSE, WAIT_GET_RESPONSE
	};

	/**
	 * Generate pseudorandom.
	 * 
	 * <pre>
	 * a = 715311001
	 * c = 223094001
	 * m = 2^31 - 1 --- MAX_INT
	 * </pre>
	 * 
	 * @return pseudorandom
	 */
	int next() {
		// One linear congruential step. The product wraps in 32-bit arithmetic and the remainder
		// keeps its sign, so the sum can be negative here.
		seed = ((seed * multiplier) % Integer.MAX_VALUE + increment)
				% Integer.MAX_VALUE;
		// Flipping the sign keeps every result in 0..Integer.MAX_VALUE-1, which updateShow relies
		// on for its color remainders.
		if (seed < 0)
			seed = -seed;
		return seed;
	}

	/**
	 * A request queued for the Server
	 * 
	 * @see NetDanceListener
	 */
	private class StringPair {
		

		/**
		 * "get" or "put"; run() ignores any other name.
		 */
		public String name;
		public String content;
		/**
		 * 
		 * @param n - name
		 * @param c - content
		 */
		public StringPair(String n, String c) {
			name = n;
			content = c;
		}
	}
	/**
	 * Used to communicate with Server. 
	 * 
	 */
	private class NetDanceListener implements Runnable {
		/**
		 * true if new state has been received
		 */
		private boolean NewState;
		/**
		 * These fields shadow the outer fields of the same names; inside this class they are the
		 * listener's own copies, which getResultsFromServer copies out.
		 */
		private int MainPitch;
		private int Duration;
		private int Length;
		private int DecayRate;
		private int ScaleType;
		/**
		 * PolyphonyType array
		 * @see PolyphonyType
		 */
		private int[] PolyphonyType;
		private String PolyphonyTypeStr;
		private int[] CompoundMelody;
		private String CompoundMelodyString;
		private String NameList[];
		private int IndexList[];
		private ConcurrentLinkedQueue<StringPair> qReq;
		private boolean alive = true;
		private int Melody[];
		/**
		 * check for new state from Server
		 * 
		 * @return True if new state from Server has been received.
		 */
		public boolean isNewState() {
			return NewState;
		}
		/**
		 * one time flag for reporting new setup, so that main application can process new value.
		 */
		public void UpdateState(){
			NewState = false;
		}
		/**
		 * fundamental frequency.
		 * @return frequency in Hz
		 */
		public int getMainPitch(){
			return MainPitch;		
		}
		/**
		 * duration of one note  in ms
		 * @return duration inms
		 */
		public int getDuration(){
			return Duration;
		}
		/**
		 * Length of a note in ms
		 * @return length in ms
		 */
		public int getLength(){
			return Length;
		}
		/**
		 * decay rate
		 * @return decay rate
		 */
		public int getDecayRate(){
			return DecayRate;
		}
		/**
		 * scale type
		 * @return scale type
		 */
		public int getScaleType(){
			return ScaleType;
		}
		/**
		 * sequence of numbers describing a polyphony
         * 	nominator of frequency
		 * 	denominator of frequency
		 * 	quality
		 * @return sequence
		 */
		public int[] getPolyphonyType(){
			return PolyphonyType;
		}
		/**
		 * notes of the compound melody received from the Server
		 * @return array
		 */
		public int[] getCompoundMelody(){
			return CompoundMelody;
		};
		/**
		 * returns list of notes composing the Server melody
		 * @return String of notes separated by spaces.
		 */
		public String getCompoundMelodyString(){
			return CompoundMelodyString;
		}
		/**
		 * 
		 * @return name list of all clients
		 */
		public String[] getNameList(){
			return NameList;
		}
		/**
		 * 
		 * @return array of all indexes
		 */
		public int[] getIndexList(){
			return IndexList;
		}
		/**
		 * 
		 * @return Player count 
		 */
		public int getPerformerCount(){
			return NameList.length;
		}

		/**
		 * Constructor for NetDance instance taking care of 
		 * communication with port
		 */
		public NetDanceListener() {
			// Starts true, but getResultsFromServer still returns early until NameList has been
			// received.
			NewState = true;
			Melody = new int[4];
			for (int i = 0; i < 4; ++i)
				Melody[i] = 0;
			PolyphonyType = new int[] { 1, 1, 1, 1, 2, 1};
			CompoundMelody = Melody;
			NameList = null;
			IndexList = null;
			qReq = new ConcurrentLinkedQueue<StringPair>();
		}
		/**
		 * stop communication with Server
		 */
		public void kill() {
			alive = false;			
		}
	
		/**
		 * Parses 0/4 2/5 -3/5 to 0 4 1 2 5 1 3 5 -1
		 * @param input in the above format
		 */
		private void ParsePolyphonyType(String input){
			// Each token becomes numerator, denominator and sign, three ints per token. The sign
			// comes from the first character and the numerator is stored as its absolute value:
			// "-3/5" gives 3 5 -1.
			String []str = input.split("\\s+");
			int []nums = new int[3*str.length];
			int pos = 0;
			boolean err = false;
			for(int i = 0; i< str.length && !err; ++i){
				String []fracStr = str[i].split("/");
				try{
					nums[pos++] = Math.abs(Integer.parseInt(fracStr[0]));
					nums[pos++] = Integer.parseInt(fracStr[1]);
					nums[pos++] = (str[i].charAt(0) == '-') ? -1 : +1;
				}
				catch(NumberFormatException e){
					System.out.println("E001: Error in polyphony type definitions: " + str[i]);
					err = true;
				}
			}
			// On any unparsable token the previous PolyphonyType is kept whole.
			if( !err ) PolyphonyType = nums;
		}

		/**
		 * Parses 0 2 1 2 5 1 3 5 (and maybe -1)
		 * @param input in the above format (w/o the final -1)
		 */
		private void ParseCompoundMelody(String input){
			String [] iStr = input.split("\\s+");
			boolean err = false;
			int tempMelody[] = new int[iStr.length];
			for (int i = 0; i < iStr.length && !err; ++i)
				try{
					tempMelody[i] = Integer.parseInt(iStr[i]);
				} catch(NumberFormatException nfe){
					System.out.println("E002: Error in melody definition, note " + i);
					err = true;
				}
			// One bad note replaces the whole melody with the default 0 0 0 0.
			if( !err ) CompoundMelody = tempMelody;
			else CompoundMelody = Melody;
		}

		/**
		 * Gets info from Server about compound melody, common parameters
		 * 
		 * @throws IOException
		 */
		private void GetStateFromServer() throws IOException{
			// Reply layout: "N" for no change, or "more lines", five integer lines, a polyphony
			// line, a melody line, the performer count, then per performer a name, an index and
			// text lines up to "end part", and finally "end lines".
			int i;
			if( NetworkEstablished ){
				out.println("get"); // request the state from the server
				// A closed stream gives null; the resulting NullPointerException is handled in
				// run() as a lost connection.
				String s = in.readLine();
				if( s.equals("N") ){
					// On "N" only the last list row is overwritten and NewState stays as it is.
					i = everyPlayerMelodyWindow.getLineCnt() - 1;
					everyPlayerMelodyWindow.setParticipantInput(
							"-----------------", i);
					return;
				}
				else if( !s.equals("more lines")){
					System.out.println("E003: Error in header in response from Server: " + s);
					return;
				}
				String fieldName = "MainPitch"; // starting field
				try {
					s = in.readLine();
					MainPitch = Integer.parseInt(s);
					fieldName = "Duration";
					s = in.readLine();
					Duration = Integer.parseInt(s);
					fieldName = "Length";
					s = in.readLine();
					Length = Integer.parseInt(s);
					fieldName = "DecayRate";
					s = in.readLine();
					DecayRate = Integer.parseInt(s);
					fieldName = "ScaleType";
					s = in.readLine();
					ScaleType = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					System.out.println("E004: Could not parse common parameter "
							+ fieldName + " in response from Server. Received: " + s);
					// Early returns leave NewState unset, so the play thread keeps its previous
					// values, although fields read before the failure have already changed here.
					return;
				}
				s = in.readLine();
				PolyphonyTypeStr = s;
				ParsePolyphonyType(s);

				s = in.readLine();
				CompoundMelodyString = s;
				ParseCompoundMelody(s);

				// Get participants notes, names or end

				int playCount = 0;
				try {
					s = in.readLine();
					playCount = Integer.parseInt(s);
				} catch (NumberFormatException nfe) {
					System.out
							.println("E008: Could not parse the performers count in response from Server: "
									+ s);
					return;
				}
				// Caps the arrays below at MaxPlayers entries.
				if (playCount < 0 || playCount > MaxPlayers) {
					System.out
							.println("E008: Invalid performers count in response from Server: "
									+ s);
					return;
				}
				NameList = new String[playCount];
				IndexList = new int[playCount];
				// Row index into the player window; existing rows are overwritten, rows past the
				// end are appended.
				i = 0; // line counter
				StringBuilder c = new StringBuilder();
				// Get the input from all relevant clients 
				for (int j = 0; j < playCount; ++j) {
					s = in.readLine(); // Get name
					NameList[j] = s;
					everyPlayerMelodyWindow.setParticipantInput(s, i++);

					s = in.readLine(); // Get Index
					int ind;
					try {
						ind = Integer.parseInt(s);
					} catch (NumberFormatException nfe) {
						System.out.println("E002: Index missing, found " + s);
						return;
					}
					IndexList[j] = ind;
					while (!s.equals("end part")) {
						s = in.readLine(); // Get notes or end
						if (!s.equals("end part")) {
							// Only lines of the performer whose index equals this client's
							// Identifier are collected for the command area.
							if (ind == Identifier && i != 0)
								c.append(System.lineSeparator());
							// Lines containing a colon stay out of the list but still reach this
							// client's text.
							if( s.indexOf(":") == -1){  /* no colon found */
								everyPlayerMelodyWindow.setParticipantInput(s, i++);
							};
							if (ind == Identifier){
								c.append(s);
							}
						} 							
						else {
							if (ind == Identifier) {
								compoundMelodyWindow.updateCommandArea(c.toString());
							}
						}
					}
				}

				s = in.readLine();
				if (!s.equals("end lines")) {
					System.out.println("E009: Error in footer in response from Server: " + s);
					return;
				}
				everyPlayerMelodyWindow.setParticipantInput("-----------------", i++);
				everyPlayerMelodyWindow.setParticipantInput("All:", i++);
				everyPlayerMelodyWindow.setParticipantInput(
						netDanceListener.getCompoundMelodyString(), i++);
				everyPlayerMelodyWindow.setParticipantInput(
							"-----------------", i++);
				everyPlayerMelodyWindow.setParticipantInput("MainPitch: "
							+ MainPitch, i++);
				everyPlayerMelodyWindow.setParticipantInput("Duration: " + Duration,
							i++);
				everyPlayerMelodyWindow.setParticipantInput("Length: " + Length, i++);
				everyPlayerMelodyWindow.setParticipantInput("DecayRate: "
							+ DecayRate, i++);
				everyPlayerMelodyWindow.setParticipantInput("ScaleType: "
							+ ScaleType, i++);
				everyPlayerMelodyWindow.setParticipantInput(
							"PolyphonyType: " + PolyphonyTypeStr, i++);
				everyPlayerMelodyWindow.setParticipantInput(
							"-----------------", i++);
				// Set only after the whole reply, including the footer, has been read.
				NewState = true;
			}
			else {
				CompoundMelody = Melody;
			}
		}
		/**
		 * put new parameters to Server 
		 * @throws IOException
		 */
		public void PutStateToServer(String str) throws IOException {
			// The payload built in updateState already ends with "end lines".
			out.println("put" + System.lineSeparator() + str);
			String input = in.readLine(); // Get response from server
			if( ! input.equals("Ok.")){
				System.out.println("E010: Unexpected response from Server: " + input);
			}
		}
		/**
		 * put request to a queue if space in queue
		 * @param name
		 * @param content
		 */
		public void put(String name, String content) {
			// At most 20 pending requests; further ones, and all requests without a network, are
			// dropped without notice.
			if (NetworkEstablished && qReq.size() < 20)
				qReq.add(new StringPair(name, content));
		}
		/**
		 *  main communication with Server
		 */
		@Override
		public void run() {
			// An empty queue throws NoSuchElementException, which is ignored, so the loop tries
			// again at once.
			while (alive && NetworkEstablished)
				try {
					StringPair sp = qReq.remove(); // remove request from the front
					if (sp.name.equals("get")) {
						GetStateFromServer();
					} else if (sp.name.equals("put")) {
						PutStateToServer(sp.content);
					}
				} catch (NoSuchElementException nsee) {
				} catch (IOException | NullPointerException e) {
					// Any failure ends communication for good and sets Err for HasError().
					System.out.println("E012: Communication with Server failed.");
					NetworkEstablished = false;
					Err = true;
					kill();
					System.out.println("Press 0 to exit");
					return;
				}
		}
	}	

	/**
	 * Initializes colors and timer for beautiful flashy presentation
	 */
	private class ColorShowTimerTask extends java.util.TimerTask {
		@Override
		public void run() {
			// At counts 3, 104, 205, ... the grid is reshaped to 1..5 columns by 1..4 rows.
			if (timecounter % 101 == 3) {
				tabX = 1 + (timecounter * 41) % 5;
				tabY = 1 + (timecounter * 51) % 4;
			}
			if (CompoundMelody == null)
				System.out.println("E013: Compound melody not initialized");
			// Null until the panel is displayable; such ticks do not advance timecounter.
			Graphics g = getGraphics();
			if (g == null) {
				return;
			}
			// rectangle tab
			int i = timecounter % ColorScale1.length;
			Color color1 = ColorScale1[i];
			Color color2 = ColorScale2[i];
			// Each tile consumes one bit of k, lowest first, to choose between the two colors.
			int k = timecounter * 91;
			for (int u = 0; u < tabX; ++u) {
				for (int v = 0; v < tabY; ++v) {
					if (k % 2 == 1) {
						g.setColor(color1);
					} else {
						g.setColor(color2);
					}
					// Integer division, so a right or bottom strip can stay unpainted when the
					// size is not a multiple of the tab count.
					g.fillRect(getWidth() / tabX * u, getHeight() / tabY * v,
							getWidth() / tabX, getHeight() / tabY);
					k = k / 2;
				}
			}
			timecounter++;
		}
	}
	/**
	 * change show speed
	 * @param speed - new speed
	 */
	void setShowSpeed(int speed) {
		// Only one color task runs at a time; the Timer thread is reused.
		if (colorShowTimerTask != null)
			colorShowTimerTask.cancel();
		colorShowTimerTask = new ColorShowTimerTask();
		if (colorChangeTimer == null) {
			colorChangeTimer = new Timer();
		}
		// Timer rejects a non-positive period with IllegalArgumentException.
		colorChangeTimer.scheduleAtFixedRate(colorShowTimerTask, speed, speed);
	}
	/**
	 * update parameters
	 * @param pitch
	 * @param duration - also used as the show speed
	 * @param length
	 * @param decay
	 * @param scaleType
	 * @param melody
	 */
	void updateShow(int pitch, int duration, int length, int decay, int scaleType, int melody[]) {
		// initialize ColorScale1
		ColorScale1 = new Color[Scale.length];
		ColorScale2 = new Color[Scale.length];
		int rl = 245;
		// r1 is 0..244 and rr is 5..254-r1, so r1 + (i*2034)%rr is at most 253; green and blue
		// likewise. E.g. r1 = 100 gives rr at most 154 and red in 100..253.
		int r1 = next() / 331 % rl;
		int rr = 5 + next() / 331 % (250 - r1);
		int gl = 245;
		int g1 = next() / 331 % gl;
		int gr = 5 + next() / 331 % (250 - g1);
		int bl = 245;
		int b1 = next() / 331 % bl;
		int br = 5 + next() / 331 % (250 - b1);
		for (int i = 0; i < Scale.length; ++i) {
			ColorScale1[i] = new Color(r1 + (i * 2034) % rr, g1 + (i * 5033)
					% gr, b1 + (i * 3033) % br, 255);
			// Complement of the first table, so it stays within 0..255 as well.
			ColorScale2[i] = new Color(255 - ColorScale1[i].getRed(),
					255 - ColorScale1[i].getGreen(),
					255 - ColorScale1[i].getBlue(), 255);
		}
		setShowSpeed(duration);
	}
	private void setFrame(JFrame f){
		myFrame = f;
	}
	/**
	 * initializes graphic
	 * @param seed - initial value of timecounter
	 * @param tempo - tempo
	 */
	public void ColorShowInit(int seed, int tempo) {
		// With the default seed 200: 1 + 8200%5 = 1 column and 1 + 10200%4 = 1 row.
		timecounter = seed;
		tabX = 1 + (timecounter * 41) % 5;
		tabY = 1 + (timecounter * 51) % 4;
		// Cleared so setShowSpeed creates a fresh Timer.
		colorChangeTimer = null;
		colorShowTimerTask = null;
		updateShow((int)MainPitch, Duration, Length, DecayRate, ScaleType, CompoundMelody);
	}
	/**
	 * initialize JFrame
	 */
	public void frameInit(){
		JFrame f = new JFrame("Simple Sketching Program");
		f.getContentPane().add(this, BorderLayout.CENTER);
		f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		f.setExtendedState(JFrame.NORMAL);
		f.setSize(800, 500);
		f.setUndecorated(false);
		f.setVisible(true);
		setFrame(f);
	}
	/**
	 * defines JFrame windows showing magic square.
	 *
	 */
	class MagickSquareWindow extends JPanel {
		/**
		 * JFrame to show magic square
		 */
		private JFrame myFrame;
		/**
		 * to encompass magic square window
		 */
		private JTextArea compoundMelody;
		
		public void setCompoundMelody(String str) {
			int maxLen = 0;
			String ss[] = str.split("\\s+");
			for (int j = 0; j < ss.length; ++j)
				if (ss[j].length() > maxLen)
					maxLen = ss[j].length();
			// Lays out dim tokens per row, dim = floor(sqrt(count)): 9 notes give 3 rows of 3, 10
			// notes add a row of 1.
			int dim = (int) Math.floor(Math.sqrt(ss.length));
			StringBuilder st = new StringBuilder();
			for (int j = 0; j < ss.length; ++j) {
				if (j != 0 && j % dim == 0)
					st.append(System.lineSeparator());
				// Right-aligns each token to the widest token so columns line up.
				String blanks = "%1$" + maxLen + "s ";
				st.append(String.format(blanks, ss[j]));
			}
			compoundMelody.setText(st.toString());
		}
		
		/**
		 * opens a JFrame window to show magick square
		 */
		public MagickSquareWindow() {
			JFrame f = new JFrame("Conjunction");
			compoundMelody = new JTextArea();
			Font f1 = compoundMelody.getFont();
			Font f2 = new Font(f1.getName(), Font.PLAIN, 20);
			compoundMelody.setFont(f2);
			f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			f.setExtendedState(JFrame.NORMAL);
			f.setUndecorated(false);
			f.setSize(500, 500);
			f.getContentPane().add(compoundMelody, BorderLayout.CENTER);
			f.setVisible(true);
			f.toFront();
			this.myFrame = f;
		}

	}
	/**
	 * defines JFrame windows showing compound melody stream, save button etc.
	 *
	 */
	class CompoundMelodyWindow extends JPanel{
		/**
		 * JFrame for compound melody
		 */
		private JFrame myFrame;
		private JLabel compoundMelody;
		private JButton btnSave;
		JTextArea commandArea;
		private JPanel buttonRow;
		private JMenuBar menuBar;
		//Build a JMenu:
		JMenu menu;
		JMenuItem menuItemSave;
		/**
		 * update compound melody label
		 */
		public void setCompoundMelody(String str){
			compoundMelody.setText(str);
		}
		/**
		 * Auxiliary procedure to save shell command from user.
		 * It returns the index of character after the digits following the last slash.
		 * @param input Input to search for fractions
		 * @return - Return index of character after the last fraction. If string does not contain fractions, return -1
		 */
		private int getParamsEnd(String input) {
			// For "1/12 x" the slash is at 1 and the loop stops at 4, the space after "12".
			// Without a slash -1 is returned.
			int index = input.lastIndexOf('/');
			if (index >= 0) {
				while (++index < input.length() && input.charAt(index) >= '0'
						&& input.charAt(index) <= '9') // append the rest of fraction
														// parts
					;
			}
			return index;
		}
		/**
		 * update content of the window with new text;
		 * keep the user's text after the last fraction
		 * @param newText new text to be written in the window
		 */
		public void updateCommandArea(String newText){
			// neupravovat, je-li vybrán kus textu
			if (commandArea.getSelectedText() != null)
				return;
			// neměnit, pokud stejně role zůstala "dole"
			int currentPos = commandArea.getCaretPosition();
			// While the caret lies inside the parameter part of the new text, the update is
			// skipped so the user's edit there survives; an empty area is always filled.
			int newPos = getParamsEnd(newText);
			String oldText = commandArea.getText();
			if (oldText.length() > 0 && currentPos <= newPos)
				return;
			// The part up to the last fraction comes from the server; whatever the user typed
			// after it is kept.
			int oldPos = getParamsEnd(oldText);
			if(newPos < 0){
				System.out.println("E014: No fractions in Server input: " + newText);
				return;
			}
			if(oldPos < 0){
				commandArea.setText(newText);
			}
			else{
				commandArea.setText(newText.substring(0, newPos) + oldText.substring(oldPos));
			}
			try{
				// The old position may lie past the end of the new text; the caret then moves to
				// the end.
				commandArea.setCaretPosition(currentPos);
			}
			catch(IllegalArgumentException iae){
				commandArea.setCaretPosition(commandArea.getDocument().getLength());
			}
		}
		
		/**
		 * Save the command area to the input file
		 * 
		 */
		class ApplyActionListener implements ActionListener{
				/**
				 * write the text of the command area to input#.txt
				 */
				@Override
				public void actionPerformed (ActionEvent ae) {					 
					// Both the Save button and the menu accelerator write here; readState picks up
					// the new modification time.
					try (FileWriter fstream = new FileWriter("input" + index + ".txt");
						// Create file: opens new file to write to disk
						BufferedWriter out = new BufferedWriter(fstream)) {
						// Writes to buffer instead of directly to disk
						out.write(commandArea.getText());
						// Write new text to disk and close both, also when the write fails
					} catch (IOException e){
						System.out.println("E015: Cannot save to input" + index + ".txt");
						return;
					}
				}
		}
		/**
		 * Constructor for creating window with command area, save button
		 * and administration menu.
		 */
		public CompoundMelodyWindow(){
			final JFrame f = new JFrame("Compound Melody");
			compoundMelody = new JLabel("0 0 0 0", SwingConstants.CENTER );
			commandArea = new JTextArea();
			Font f1 = compoundMelody.getFont();
			Font f2 = new Font(f1.getName(), Font.PLAIN,20);
			compoundMelody.setFont(f2);
			commandArea.setFont(f2);
			btnSave = new JButton("Save");
			btnSave.setMnemonic(KeyEvent.VK_S);
			btnSave.addActionListener(new ApplyActionListener());
			//Create menu
			menuBar = new JMenuBar();
			menu = new JMenu("File");
			menu.setMnemonic(KeyEvent.VK_F);
			menuBar.add(menu);

			// CTRL-S as an accelerator
			menuItemSave = new JMenuItem("Save", KeyEvent.VK_V);
			menuItemSave.setAccelerator (KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
			menuItemSave.addActionListener (new ApplyActionListener());
			menu.add(menuItemSave);

			buttonRow = new JPanel();
			buttonRow.setLayout(new GridLayout(1,6));
			buttonRow.add(btnSave);
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // Can be closed
			f.setExtendedState(JFrame.NORMAL);
			f.setUndecorated(false);
			f.setSize(500, 500);
			f.setLocation(0,0);
			f.getContentPane().add(compoundMelody, BorderLayout.NORTH);
			f.getContentPane().add(commandArea, BorderLayout.CENTER);
			f.getContentPane().add(buttonRow, BorderLayout.SOUTH);
			f.setJMenuBar(menuBar);
			f.setVisible(true);
			f.toFront();
			this.myFrame = f;		
		}		 
	}
	/**
	 * define JWindows showing input from all players separately.
	 *
	 */
	class EveryPlayerMelodyWindow extends JPanel{
		private JFrame myFrame;
		private JList inMelodies;
		DefaultListModel<String> participantInput;
		/**
		 *binds input nickname to the window  
		 */
		String participantNickname = "All players";
		/**
		 * set new nick name for input window popup
		 * @param newNickname - new nickname
		 */
		public void setParticipantNickname(String newNickname){
			participantNickname = newNickname;
		}
		/**
		 * 
		 * @return number of lines
		 */
		public int getLineCnt(){
			return participantInput.size();
		}
		/**
		 * 
		 * @return nickname
		 */
		@Override
		public String getName(){
			return participantNickname;
		}
		/**
		 * reverse visibility of JWindow to input from player 
		 */
		public void toggleVisible(){
			myFrame.setVisible(! myFrame.isVisible());
			if( myFrame.isVisible() ) myFrame.toFront();
		}
		/**
		 * defines and opens JWindow to show input from player
		 */
		public EveryPlayerMelodyWindow(){
			JFrame f = new JFrame(participantNickname + " input");
			participantInput = new DefaultListModel<>();
			inMelodies = new JList<>(participantInput);
			inMelodies.setFont( new Font("Courier New", Font.PLAIN, 20));
			f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); // Can be closed
			f.setExtendedState(JFrame.NORMAL);
			f.setUndecorated(false);
			f.setSize(500, 500);
			f.setLocation(500,0);
			f.getContentPane().add(inMelodies, BorderLayout.CENTER);
			f.setVisible(true); // Visible at start			
			this.myFrame = f;
		}
		/**
		 * set new input in one line to specified position
		 * @param line - input for one line
		 * @param position - line position
		 */
		public void setParticipantInput(String line, int position){
			// An in-range position overwrites that row; any other position appends. Rows are never
			// removed.
			if( position < participantInput.getSize() && position >= 0)
				// Change old line to what it is now
				participantInput.setElementAt(line, position);
			else participantInput.addElement(line);
		}
		/**
		 * hide the window
		 */
		public void close(){
			myFrame.setVisible(false);
		}
	}
	
	/**
	 * network info attributes
	 */
	Socket kkSocket = null; 
	Socket kkSocketForDownload = null; 
	PrintWriter out = null; 
	BufferedReader in = null; 
	boolean unsuccessful = true; 
	InetAddress myComputerNameAndIP = null; 
	String serverName = null;
	int PortNumber = 4444; 
	String nickName = null;
	boolean NetworkEstablished = false;
	int Identifier = 0;  // player identifier assigned by the server
	
	/////////////////////////
	
	/**
	 * music info attributes
	 */
	AudioFormat format;
	DataLine.Info sourceInfo;
	SourceDataLine sourceLine;
	byte targetData[];
	int bufferLen;
	boolean alive;
	boolean Muted, Verbose, Show, Log, Magick;
	int SoundMax;
	int Iteration = 0;
	String logDirName;
	FileOutputStream fosRec;
	PrintWriter pwLog;
	String outFileRec, outFileLog;
	int index;
	double MainPitch;
	double Scale[];
	int Duration;
	int Length;
	int DecayRate;
	int ScaleType;
	int Span;
	/**
	 * PolyphonyType = array of numbers
* 	nominator of frequency
	 * 	denominator of frequency
	 * 	quality
	 */
	int PolyphonyType[];
	int Melody[];
	int CompoundMelody[];
	boolean hasEnded;
	boolean Err;
	public boolean HasEnded(){
		return hasEnded;
	}
	public boolean HasError(){
		return Err;
	}
	/**
	 * 15 ratios from 1 to 4, two octaves; its length equals SCALE6LEN.
	 */
	public final static double [] Scale6 = { 1, 6.0 / 5, 5.0 / 4, 4.0 / 3, 3.0 / 2, 8.0 / 5,
		5.0 / 3, 2, 12.0 / 5, 5.0 / 2, 8.0 / 3, 3, 16.0 / 5, 10.0 / 3, 4 };
	// extended scale
	public final static double [] Scale10 = { 1.0, 10.0 / 9.0, 9.0 / 8.0, 8.0 / 7.0, 7.0 / 6.0, 6.0 / 5.0,
		5.0 / 4.0, 9.0 / 7.0, 4.0 / 3.0, 7.0 / 5.0, 10.0 / 7.0, 3.0 / 2.0, 14.0 / 9.0, 8.0 / 5.0,
		5.0 / 3.0, 12.0 / 7.0, 7.0 / 4.0, 16.0 / 9.0, 9.0 / 5.0, 2.0 };

	/**
	 * 
	 * @throws IOException
	 */
	public void EstablishNetworkConnection()throws IOException{
		try{
			FileReader c = new FileReader("ClientConfiguration.txt");
			BufferedReader br = new BufferedReader(c);
			try {
				String s = br.readLine(); // server:port
				String ip[] = s.split(":");
				// An IPv6 literal with several colons also fails this test and falls back to
				// standalone.
				if (ip.length != 2) {
					System.out.println("E016a: Server name or IP or port not specified, starting in standalone mode.\n");
					br.close();
					return;
				} else {
					serverName = ip[0];
					System.out.println("Server IP = " + serverName);
					PortNumber = Integer.parseInt(ip[1]);
				}
				nickName = br.readLine(); // Get nick name for the server
				System.out.println("Nick = " + nickName);
				while (true) {
					s = br.readLine(); // config file line
					if (s == null) {
						br.close();
						c.close();
						break; // breaks out if no more lines to read
					}
					// Flags match by prefix; the SoundMax test below is separate from this chain.
					if (s.startsWith("Mute"))
						Muted = true;
					else if (s.startsWith("Verbose"))
						Verbose = true;
					else if (s.startsWith("Show"))
						Show = true;
					else if (s.startsWith("Log"))
						Log = true;
					else if (s.startsWith("Magick"))
						Magick = true;
				if (s.startsWith("SoundMax")){
					// A malformed SoundMax line keeps the default Short.MAX_VALUE.
					SoundMax = Short.MAX_VALUE;
					String fields[] = s.split("\\s+");
					if (fields.length != 2) 
						System.out
								.println("E016b: Error in line: SoundMax n");
					else
						SoundMax = Integer.parseInt(fields[1]);
					}
				}
				// Show error message if no sever IP or name specified
				if (serverName.startsWith("-")) {
					// A server name starting with "-" selects standalone mode.
					System.out.println("E016c: Server name or IP not specified, starting in standalone mode.\n");
					return;
				}
	
			} catch (NumberFormatException nfe) {
				System.out.println("E017a: Invalid Port");
				br.close();
				return;
			} catch (IOException ex) {
				System.out.println("E017b: Invalid ClientConfiguration.txt");
				return;
			}
		}catch(IOException e){
			System.out.println("E018: Couldn't read from file ClientConfiguration.txt");
			return;
		}
		// establishes connection
		try {
			myComputerNameAndIP = InetAddress.getLocalHost();
			System.out.println("My computer's name and IP are " + myComputerNameAndIP);
		} catch (UnknownHostException e) {
			System.err.println("Don't know my name, sorry");
			return;
		}

		try {
			kkSocket = new Socket(serverName, PortNumber);
			out = new PrintWriter(kkSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(
					kkSocket.getInputStream()));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about host: " + serverName);
			return;
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for the connection to: "
					+ serverName);
			return;
		}
		// Handshake: nickname first, then the server answers with the numeric identifier and one
		// greeting line.
		out.println(nickName); // Send nickname to server as first message
		String s = "0";
		try {
			s = in.readLine(); // Get the identifier
			Identifier = Integer.parseInt(s);
		} catch (NumberFormatException nfe) {
			System.out.println("E019: Could not parse the assigned identifier in response from Server: " + s);
			return;
		}
		System.out.println("Server: Your identifier is " + Identifier); 
		System.out.println("Server: " + in.readLine());
		// Set last, so every earlier failure leaves the client standalone.
		NetworkEstablished = true;
	}
	/**
	 * 
	 * @throws IOException
	 */
	public void CloseNetworkConnection() throws IOException{
	// close operation
		out.println("bye");
		System.out.println("Server: " + in.readLine());
		out.close();
		in.close(); 
		kkSocket.close();
	}
	
	public OneBitNetDance(int index) {
		// Fixed start values, so every run produces the same color sequence.
		seed = 123004463;
		multiplier = 715311001;
		increment = 223094001;
		int SamplesPerSecond = 44100;
		bufferLen = 196400;
		// 44.1 kHz, 16-bit signed mono, big-endian; placeSample and oneBitify use this byte order.
		format = new AudioFormat(SamplesPerSecond, 16, 1, true, /* bigEndian */
		true);
		sourceInfo = new DataLine.Info(SourceDataLine.class, format);
		targetData = new byte[bufferLen];
		alive = true;
		MainPitch = 300.0;
		Duration = 58;
		Length = 200;
		DecayRate = 4;
		ScaleType = 6;
		this.Scale = Scale6;
		Span = 4; // number of octaves per range
		colorShowTimerTask = null;
		hasEnded = false;
		Err = false;
		Muted = false;
		Verbose = false;
		Show = false;		
		Log = false;
		Magick = false;
		this.SoundMax = Short.MAX_VALUE;
		Melody = new int[4]; // default
		for( int i = 0; i < 4; ++i) Melody[i] = 0; // default melody 0 0 0 0
		PolyphonyType = new int[] { 1, 1, 1, 1, 2, 1}; // default value
		CompoundMelody = Melody; // default value if no connection to server
		this.index = index;
		try{
			EstablishNetworkConnection();
		} catch( IOException ioe){
			System.out.println("E020: Cannot find server.");
		}
		// The windows exist only with a network; the code using them checks NetworkEstablished
		// first.
		if(NetworkEstablished){
			compoundMelodyWindow = new CompoundMelodyWindow();
			everyPlayerMelodyWindow = new EveryPlayerMelodyWindow();
			if(Magick){
				magickSquareWindow = new MagickSquareWindow();
				}
			}
		netDanceListener = new NetDanceListener();
		// Started even in standalone mode; its loop then ends at once.
		receiver = new Thread(netDanceListener, "0");
		receiver.start();
		if (Log)
			initLog();
		// A missing file has lastModified 0, equal to the initial timeStamp, so nothing is read
		// until the file appears.
		readState(); // read input file
		if (Show) {
			frameInit();
			ColorShowInit(Length, Duration);
		}		
	}
	/**
	 * Prints and returns the current time as yyyy-MM-dd-HH-mm-ss
	 */
	private String showTime() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String s = sdf.format(cal.getTime());
		System.out.println(s);
		return s;
	}
	private void initLog() {
		// Make directory
		logDirName = showTime();
		File directory = new File(logDirName); // creates the file object
		if (!directory.exists()) // if the directory does not exist, create it
		{
			try {
				directory.mkdir();
			} catch (SecurityException se) {
				System.out.println("E021: Cannot create directory " + logDirName);
				return;
			}
		}
		// The recording gets raw samples without a header; the text log gets one state line per
		// change.
		outFileRec = logDirName + "/" + index;
		outFileLog = logDirName + "/" + index + ".txt";
		try {
			fosRec = new FileOutputStream(outFileRec);
			pwLog = new PrintWriter(outFileLog, "ASCII");
		} catch (IOException ioe) {
			System.out.println("E022: Could not open file " + outFileRec + " or " + outFileLog);
		}
	}
	/**
	 * Helper function to calculate the sum of the decimal digits of a number
	 * @param number - input to the numerological sum 
	 * @return - Sum of the digits of a number
	 */
	private int NumerologicalSum(int number) {
		int sum = 0;
		// Zero and negative inputs give 0. Example: 1987 gives 25.
		while (number > 0) {			
			sum += number % 10;
			number = (number - (number % 10)) / 10;
		}
		return sum;
	}
	/**
	 * Repeatedly replaces the number by the sum of its digits until it is not greater than max.
	 * @param number - number to reduce
	 * @param max - maximum allowed value
	 * @return reduced number
	 */
	private int NumerologicalReduction(int number, int max) {
		// With max 9, 1987 becomes 25, then 7. Positive numbers above max reduce to at least 1;
		// values at or below max, negatives included, return unchanged.
		while (number > max) {
			number =  NumerologicalSum(number);
		}
		return number;
	}
	/**
	 * change state of the dance, optionally with polyphony type
	 * @param values
	 *            parsed values: pitch, duration, length, decay, scale, polyphony type, melody
	 * @param hasPolyphonyType
	 * @param extra - optional part of the string in the input file
	 */
	public void updateState(int values[], boolean hasPolyphonyType, String extra) {
		MainPitch = values[0];
		Duration = values[1];
		Length = values[2];
		DecayRate = values[3];
		// The local scale type is always 6, so Scale is always Scale6; values[4] is only forwarded
		// to the server.
		ScaleType = 6;
		int i, j;
		if (hasPolyphonyType) {
			j = 5;
			// readState stores numerators and denominators as at least 1 and signs as ±1, so 0 can
			// only be the terminator.
			while (values[j] != 0) // End will always be 0
				j++;
			// Example: 300 58 200 4 6 1 1 1 2 3 1 0 0 -1 2 gives PolyphonyType 1 1 1 2 3 1 and
			// Melody 0 -1 2.
			PolyphonyType = Arrays.copyOfRange(values, 5, j);
			j++;
		} else {
			System.out.println("W001: Warning: this is deprecated and should not be used.");
			// Legacy form: values[5] is a code 0..2 and the melody starts at index 6.
			j = 6;
			switch (values[5]) {
			case 0:
				PolyphonyType = new int[] { 1, 1, 1, 1, 1, -1 }; 
				break;
			case 1:
				PolyphonyType = new int[] { 1, 1, 1, 1, 2, +1 };
				break;
			case 2:
				PolyphonyType = new int[] { 1, 1, 1, 2, 3, +1 }; 
				break;
			default:
				System.out.println("E023: Invalid polyphony type " + values[5] + ", set to 1");
				PolyphonyType = new int[] { 1, 1, 1, 1, 2, 1 };
			}
		}
		Melody = Arrays.copyOfRange(values, j, values.length);
		if (!NetworkEstablished)
			CompoundMelody = Melody;
		if (ScaleType == 10)
			Scale = Scale10;
		else
			Scale = Scale6;
		// Queue a new message if changed
		if (NetworkEstablished) {
			// First line of the request, e.g. "300 58 200 4 6 1/1 2/3"; then the melody, the full
			// file text and "end lines".
			String putMyChanges = values[0] + " " + values[1] + " " + values[2]
					+ " " + values[3] + " " + values[4] + " ";
			StringBuilder putString = new StringBuilder(putMyChanges);
			for (i = 0; i < PolyphonyType.length / 3; ++i) 
				putString.append((PolyphonyType[3*i+2] == -1 ? "-" : "") + PolyphonyType[3*i] + "/" + PolyphonyType[3*i+1] + (i == (PolyphonyType.length / 3) -1 ? "" : " "));
			StringBuilder melodyBuilder = new StringBuilder();
			for (j = 0; j < Melody.length; ++j)
				melodyBuilder.append(Melody[j] + (j == Melody.length - 1 ? "" : " "));
			String req = putString.toString() + System.lineSeparator() + melodyBuilder.toString() + System.lineSeparator() + extra;
			if(! req.endsWith(System.lineSeparator())){
				req += System.lineSeparator();
			}
			req += "end lines";
			netDanceListener.put("put", req);
		}
		updateShow((int) MainPitch, Duration, Length, DecayRate, ScaleType, CompoundMelody); 
	}
	void writeLog(){
		// Each line mirrors the input format: pauses as "_", ending with "-1".
		if( pwLog == null || Melody == null) return;
		pwLog.print( MainPitch + " " + Duration + " " + Length + " " + DecayRate + " " + ScaleType + " ");
		for( int i = 0; i < PolyphonyType.length; i += 3){
			pwLog.print( (PolyphonyType[i+2] == -1) ? "-" : "");
			pwLog.print( PolyphonyType[i] + "/" + PolyphonyType[i+1] + " ");
		}
		for( int i = 0; i < Melody.length; ++i)
			if(Melody[i] < 0) pwLog.print("_ ");
			else pwLog.print(Melody[i] + " ");
		pwLog.println("-1");
	}
	private long timeStamp;
	/**
	 * true if the last read of the input file changed the state
	 */
	boolean modified;
	
	private boolean readState() { 
		FileReader f;
		BufferedReader reader;
		boolean changed = false;
		boolean hasFraction = false;
		String line;
		int a;
		int fd; // number of fields
		long dateStamp;
	
		File inputFile = new File("input" + index + ".txt");
		dateStamp = inputFile.lastModified();
		if (dateStamp != timeStamp) {
			changed = true;
			timeStamp = dateStamp;				
			// Logs the state in effect before this file is parsed.
			if (Log) writeLog();
			int val[];
			try {
				fd = 0; // false
				// Open the file
				f = new FileReader(inputFile);
				reader = new BufferedReader(f);
				StringBuilder all = new StringBuilder();
				line = reader.readLine();
				while(line != null){
					all.append(line);
					all.append(System.lineSeparator());
					line = reader.readLine();
				}
				line = all.toString();
				reader.close();
	            // Splits at each single non-word character except '/' and '-'; '_' is a word
	            // character, so pauses and signed fractions stay whole. "\r\n" leaves empty
	            // tokens, skipped below.
	            String fields[] = line.split("[\\W+&&[^/]&&[^-]]");
	            if(fields.length < 7){
		            System.out.println("E011: Input corrupted: " + line);
		            return false;
	            }
									
				// This pass only sizes val: a fraction takes three slots, the first plain number
				// after fractions one extra slot for the 0 terminator. "300 58 200 4 6 1/1 2/3 0 _
				// 2" gives 5 + 6 + 2 + 1 + 1 = 15.
				int nbrFields = 0;
				// count the values
				for( a = 0; a < fields.length; a++) {
					if( fields[a].length() > 0){
						if( fields[a].charAt(0) == '_' || fields[a].charAt(0) == '-'|| Character.isDigit(fields[a].charAt(0))){
							++nbrFields;
							if (fields[a].indexOf('/') != -1){ // polyphony type
								fd = 1;
								nbrFields += 2;
							}
							else{
								if( fd == 1) 	++nbrFields;
								fd = 0; 
							}
						}
					}
				}
				val = new int[nbrFields];
				int vPos = 0;
				// fd: 0 before any fraction, 1 after one, 2 once the terminator is written and the
				// melody has begun.
				fd = 0;
				for( a = 0; a < fields.length; a++){		
					if ( fields[a].length() > 0){
						if (fields[a].charAt(0) == '_') {
							if (fd == 1) { 
								val[vPos++] = 0;
								fd = 2;
							}
							val[vPos++] = -1;
						} else {
							if (Character.isDigit(fields[a].charAt(0)) || fields[a].charAt(0) == '-') {								
								if (fields[a].indexOf('/') != -1){ // polyphony type
									// Fractions are accepted only after the five parameters and
									// before the melody.
									if (fd != 2 && vPos >= 5){
										String fracStr[] = fields[a].split("/");
										try {
											// Numerator and denominator end up in 1..9: 12/7
											// becomes 3/7, 19/2 becomes 1/2 via 10.
											val[vPos] = NumerologicalReduction(Math.abs(Integer.parseInt(fracStr[0])), 9);
											if (val[vPos] == 0) val[vPos] = 1;
											val[++vPos] = NumerologicalReduction(Integer.parseInt(fracStr[1]), 9);
											if (val[vPos] == 0) val[vPos] = 1;
										} catch (NumberFormatException nfe) { 
											System.out.println("E029: Invalid fraction " + fields[a]);
											return false;
										}
										++vPos;
										val[vPos++] = (fields[a].charAt(0) == '-') ? -1 : +1; 
										hasFraction = true;
										fd = 1;
									} else{
										System.out.println("E024: Unexpected fraction " + fields[a] + " at position " + vPos + ", ignored.");
									}
								} else { // simple number
									if (fd == 1) {
										val[vPos++] = 0;
										fd = 2;
									} else if(vPos ==5 && NetworkEstablished) {
											System.out.println("E025: Expected at least one fraction at position " + vPos + ", found " + fields[a] + ".");									
											return false;
									}
									try {
										val[vPos] = Integer.parseInt(fields[a]);
									} catch (NumberFormatException nfe){
										System.out.println("E030: Invalid number " + fields[a]);
										return false;
									}
									// keep the parameters other than Length at most 1000
									if(vPos < 5 && vPos != 2) val[vPos] = NumerologicalReduction(val[vPos], 1000);
									// Keeps DecayRate, a divisor in placeNote, and the show period
									// positive.
									if (vPos < 5 && val[vPos] == 0) {
										val[vPos] = 1;
									}
									// Melody notes are flipped too, so "-3" plays degree 3; only
									// "_" gives a pause.
									if( val[vPos] < 0){
										System.out.println("E026: Unexpected negative number " + val[vPos] + ", changed sign.\n" );
										val[vPos] = -val[vPos];
									}
									++vPos;
								}
							}
						}						
					}
				}
				// With fractions the melody must have started; without them at least seven values
				// are needed.
				if(fd != 2 && (hasFraction || vPos < 7)){
					System.out.println("E031: Input corrupted: missing melody.");
					return false;
				}
				updateState(val, hasFraction, line);
				modified = changed;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return changed;
	}

	/**
	 * 1bitify - change waveform to one bit
	 */
	void oneBitify() {
		// Each sample becomes full positive or full negative, 0 counting as negative: 32767 or
		// -32768 with the default SoundMax.
		for (int i = 0; i < bufferLen; i += 2) {
			short buf = (short) (targetData[i] * 256 + (targetData[i + 1] & 0xFF));
			if (buf > 0)
				buf = (short) SoundMax;
			else
				buf = (short) -( SoundMax + 1);
			targetData[i] = (byte) (buf >> 8);
			targetData[i + 1] = (byte) (buf & 0xFF);
		}
	}
	/**
	 * save output to the recording file in the log directory
	 */
	void saveBuffer() {
		try {
			fosRec.write(targetData);
		} catch (IOException ioe) {
			System.out.println("E027: Could not write to file " + outFileRec);
		}
	}
	/**
	 * add a contribution to a sample
	 * @param byteArrayOffset - start index
	 * @param contribution - contribution
	 */
	void placeSample(int byteArrayOffset, int contribution) {
		// big-endian MSB ordering
		int sample = targetData[byteArrayOffset] * 256 + (targetData[byteArrayOffset + 1] & 0xFF); 
		// Stored back as 16 bits, so a sum outside -32768..32767 wraps.
		sample += contribution;
		targetData[byteArrayOffset] = (byte) (sample >> 8); // MSB
		targetData[byteArrayOffset + 1] = (byte) (sample & 0xFF); // LSB
	}
	/**
	 * calculate Sample Interval
	 * @param ms - amount of ms
	 * @return Sample Interval
	 */
	public static int getSampleCountFromMs(int ms) {
		// 44.1 samples per ms, truncated: 58 ms gives 2557.
		return (int) (ms * 44.1);
	}
	/**
	 * Samples per cycle for the waveform
	 * @param hz
	 * @return samples per cycle
	 */
	public static int getSampleCountFromHz(double hz) {
		// 300 Hz gives 147 samples per cycle; above 44100 Hz the result is 0.
		return (int) (44100 / hz);
	}


	/**
	 * @param startMs
	 * @param durationMs
	 * @param degree - scale degree, negative for a pause
	 * @param freq
	 * @param polQuality
	 */
	void placeNote(int startMs, int durationMs, int degree, double freq, int polQuality) {	
		if(degree < 0) return; // pause
		int baseOffset = 2 * getSampleCountFromMs(startMs);
		int intervalSamples = getSampleCountFromMs(durationMs);
		int period; // samples per cycle
		// Sign +1 uses Scale[degree]; otherwise the degree is mirrored from the top and divided by
		// Span: degree 0 in Scale6 gives 4 / 4 = 1. degree must be below Scale.length, which
		// fillBuffer ensures.
		period = getSampleCountFromHz(freq * 
			 (polQuality == 1 ? Scale[degree] : (Scale[Scale.length - 1 - degree] / Span)) );
		if( period == 0) return; // Prevent division by 0 exception
		int offset = baseOffset; // offset in bytes
		int s = 0;
		double error = 0;
		// The high half-cycle grows and the low one shrinks by this many samples per cycle: period
		// 147, DecayRate 4 and 8820 samples give about 0.61.
		double dither = (double)period * period / DecayRate / intervalSamples;  
		while (s < intervalSamples) {
		int i = 0;
			while (i < period / 2 + error && s < intervalSamples) {
				// Past the end, writing wraps to the buffer start, so a note longer than its slot
				// overlaps the beginning.
				if (offset >= bufferLen)
					offset -= bufferLen;
				placeSample(offset, +1000);
				offset += 2;
				s++;
				i++;
			}
			i = 0;
			while (i < period / 2 - error && s < intervalSamples) {
				if (offset >= bufferLen)
					offset -= bufferLen;
				placeSample(offset, -1000);
				offset += 2;
				s++;
				i++;
			}
			error += dither;
		}
	}
	/**
	 * Copies the listener's state once per new state; arrays are shared, so in-place changes reach
	 * the listener too.
	 */
	private void getResultsFromServer(){
		if(!NetworkEstablished) return;
		if(!netDanceListener.isNewState()) return;
		String []nameList = netDanceListener.getNameList();
		int []indexList = netDanceListener.getIndexList();
		if (nameList == null) return;
		MainPitch = netDanceListener.getMainPitch();
		Duration = netDanceListener.getDuration();
		Length = netDanceListener.getLength();
		DecayRate = netDanceListener.getDecayRate();
		ScaleType = netDanceListener.getScaleType();
		PolyphonyType = netDanceListener.getPolyphonyType();
		CompoundMelody = netDanceListener.getCompoundMelody();
		compoundMelodyWindow.setCompoundMelody(netDanceListener.getCompoundMelodyString());
		if(Magick) magickSquareWindow.setCompoundMelody(netDanceListener.getCompoundMelodyString());
		netDanceListener.UpdateState();
	}
	/**
	 * calculated input for format
	 */
	void fillBuffer() {
		int checkInterval;
		// Shorter melodies request less often: 4 notes give a "get" every 3rd iteration, 8 or more
		// every iteration.
		if (CompoundMelody.length < 8) checkInterval = 8 / CompoundMelody.length + 1;
		else checkInterval = 1;
		if ((Iteration % checkInterval) == 0) 
			netDanceListener.put("get", ""); // starts listener.get()
		getResultsFromServer(); // Gets old results if needed
		// Fill sample array
		bufferLen = PolyphonyType.length / 3 * 2 * getSampleCountFromMs(Duration) * CompoundMelody.length;
		targetData = new byte[bufferLen];
		Arrays.fill(targetData, (byte) 0);
		int dur;
		if( Muted) for( int i = 0; i < bufferLen; i += 2){
			targetData[i] = 0;
			targetData[i+1] = 0;
		} else{
		for (int i = 0; i < CompoundMelody.length; ++i) {
			// Reduced in place to a valid Scale index; pauses (-1) are left unchanged.
			CompoundMelody[i] = NumerologicalReduction( CompoundMelody[i], Scale.length - 1);				
			// Each voice gets its own Duration slot, so a note's voices follow one another.
			dur = PolyphonyType.length / 3 * i;
			for (int j = 0; j < PolyphonyType.length; j += 3)
				placeNote(Duration * (dur + j / 3), Length, CompoundMelody[i],
						MainPitch * PolyphonyType[j] / PolyphonyType[j + 1], PolyphonyType[j + 2]);
		}
		oneBitify();
	}
	Iteration++;
	}

	/**
	 * plays the dance until it is killed, then closes the sound line, log and show
	 */
	@Override
	public void run() {
		try {
			sourceLine = (SourceDataLine) AudioSystem.getLine(sourceInfo);
			sourceLine.open(format);
			sourceLine.start();
			while (alive) { 
				// input file to array
				fillBuffer();
				// array to sound
				sourceLine.write(targetData, 0, bufferLen);
				if (Log)
					saveBuffer();
				readState(); // reread the input file
			}
			// Plays the buffer kill() filled last before closing the line.
			sourceLine.write(targetData, 0, bufferLen);
			sourceLine.stop();
			sourceLine.close();
			// closing dance
			if (Log) {
				saveBuffer();
				fosRec.close();
				writeLog();
				pwLog.close();
			}
			if (Show) {
				colorShowTimerTask.cancel();
				colorChangeTimer = null;
				myFrame.setVisible(false);
				myFrame.dispatchEvent(new WindowEvent(myFrame,
						WindowEvent.WINDOW_CLOSING));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even after an exception so main() stops waiting.
		hasEnded = true;
	}

	/**
	 * stop playing and close the connection to the server
	 */
	void kill(){
		System.out.println("Stopping program...");
		bufferLen *= 2;
		targetData = new byte[bufferLen];
		Arrays.fill(targetData, (byte) 0);
		fillBuffer();
		alive = false;
		netDanceListener.kill();
		try {
			if (NetworkEstablished) CloseNetworkConnection();
		} catch (IOException e) {
			System.out.println("E028: Could not close connection to the server.");
		}
	}
	/**
	 * Starts the program
	 */	
	public static void main(String[] args) {
		System.out.println("Press 0 to exit");
		OneBitNetDance d = new OneBitNetDance(0);
		new Thread(d, "0").start();
		Scanner scan = new Scanner(System.in);
		String input;
		while (true) {
			input = scan.nextLine();
			// Only a line starting with 0 stops the program.
			if (input.length() > 0 && input.charAt(0) == '0') {
				break;
			}
			}
		d.kill();
		while (!d.HasEnded()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				System.out.println("Main thread interrupted.");
			}
		}
		System.exit(0);
	}
	MagickSquareWindow magickSquareWindow;
	CompoundMelodyWindow compoundMelodyWindow;
	EveryPlayerMelodyWindow everyPlayerMelodyWindow;
}
