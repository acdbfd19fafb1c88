import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;

/**
 * Serves one client connection. After the name and identifier exchange, it answers get, put and
 * bye until the client leaves.
 */
public class NetDanceServerThread extends Thread {
    private Socket socket = null;
    public String Name;
    NetDanceServer Mom;
    private int index;
    private String Melody;
    private String Input0;
    private boolean NewState;
    
    public void SetNewState() {
        NewState = true;
    }
    
    public void DecrementIndex() {
        index--;
    }
    
    public String GetName() {
        return Name;
    }
    
    public String GetMelody() {
        return Melody;
    }
    
    public int GetIndex() {
        return index;
    }
    
    public String GetInput0() {
        return Input0;
    }
    
    public void SetInput0(String i0) {
        Input0 = i0;
    }
    
    public NetDanceServerThread(Socket socket, NetDanceServer m, int i) {
        super("NetDanceServerThread");
        this.socket = socket;
        Mom = m;
        index = i;
        // Until the client sends its own melody, this default adds two zero tokens to the merged
        // melody.
        Melody = "0 0";
        Input0 = " ";
        NewState = true;
    }
    
    int findParam(String LineRead) {
        
        // Finds which of the params LineRead starts with, and returns its
        // position in the list.
        // Returns -1 if this does not start with a param!
        
        for (int i=0; i<5; i++)
            if (LineRead.startsWith(Mom.OverallParams[i])) {
                return i;
            }
        return -1;
    }
    
    String RemoveParamsFromInput(String input) {
        // Drops the text up to the last '/' and the digits right after it. Example: "1/1 1/2\nabc"
        // becomes "\nabc". Input without any '/' comes back unchanged.
        int nJend = input.lastIndexOf('/');
        if (nJend >= 0) {
            // here we try to get rid of any text up to
            // the last /, since this is 6 which contains the polyphony_type params
            // and so at any potential transposition it makes sense they
            // should be kept as they are.
            nJend++;
            while ( (nJend < input.length()) && (input.charAt(nJend) >= '0') && (input.charAt(nJend) <= '9') )
                nJend++;
            return input.substring(nJend);
        } else
            return input;
    }
    
    public void run() {
        try {
            PrintWriter out;
            out = new PrintWriter(socket.getOutputStream(), true);
            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            // Here it reads the client's name

            Name = in.readLine();
            System.out.println("New client: " + Name);
            // Now it sends the client's index
            out.println(index);
            // A welcoming message follows
            out.println("Welcome");
            
            String inputLine;
            // The label lets the inner read loop of put leave the command loop when the connection
            // drops.
            commands:
            while (true) {
                try {
                    inputLine = in.readLine();
                } catch (SocketException ex) {
                    System.out.println("Connection lost with " + Name);
                    break;
                }	
                if (inputLine == null) {
                    System.out.println("Connection lost with " + Name);
                    break;
                }
                if (inputLine.equals("get")) {
                    // Nothing has changed since this client's last get, so only "N" is sent.
                    if (!NewState) {
                        out.println("N");
                        continue;
                    }
                    // The lock is held for the whole reply, so parameters, melody and client list
                    // all come from one state and no put runs in between.
                    Mom.lockClientList();
                    try {
                        out.println("more lines"); // More Lines will follow
                        int i;
                        for (i=0;i<Mom.OverallParams.length;i++)
                            out.println(Mom.OverallParamValues[i]);
                        out.println(Mom.GetMelody());
                        // After "more lines", one value per parameter and the merged melody, this
                        // count says how many client blocks follow. Each block ends in "end part",
                        // and the reply ends in "end lines".
                        out.println(Mom.clientList.size());
                        for (i=0;i<Mom.clientList.size();i++) {
                            NetDanceServerThread nt=Mom.clientList.elementAt(i);
                            out.println(nt.GetName());
                            out.println(nt.GetIndex());
                            // Only the requesting client's own block lists "name: value" lines.
                            // The last one has no line break, so it joins the first line of the
                            // stored text.
                            if (Mom.clientList.elementAt(i).index == index) {
                                int j;
                                for (j=0;j<Mom.OverallParams.length-1;j++)
                                    out.println(Mom.OverallParams[j]+": "+Mom.OverallParamValues[j]);
                                out.print(Mom.OverallParams[j]+": "+Mom.OverallParamValues[j]); // This is the last one without extra cr.
                            }
                            out.println(Mom.clientList.elementAt(i).GetInput0());                                
                            out.println("end part");
                        }
                        out.println("end lines");
                        NewState = false; // under the lock, so that no put's mark is lost
                    } finally {
                        Mom.unlockClientList();
                    }					
                }
                else if (inputLine.equals("put")) {
                    inputLine = in.readLine();
                    if (inputLine == null) {
                        System.out.println("Connection lost with " + Name);
                        break;
                    }
                    // A bad parameter line only adds an error reply. The melody and text lines are
                    // still read, so the stream stays in step.
                    if (Mom.UpdateParams(inputLine) != 0)
                        out.println("Wrong number of arguments, should be at least "+Mom.OverallParams.length+".");
                    String newMelody = in.readLine();
                    if (newMelody == null) {
                        System.out.println("Connection lost with " + Name);
                        break;
                    }
                    Melody = newMelody;
                    
                    // The merged melody is rebuilt right after this client's melody is stored.
                    Mom.UpdateMelody();
                    
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        inputLine = in.readLine();
                        if (inputLine == null) {
                            System.out.println("Connection lost with " + Name);
                            break commands;
                        }
                        // "end lines" ends the text and is not itself stored.
                        if (inputLine.equals("end lines")) {
                            inputLine = RemoveParamsFromInput(sb.toString());
                            SetInput0(inputLine);
                            break;
                        }
                        sb.append(inputLine);
                        sb.append(System.lineSeparator());
                    }
                    // every client learns of the new state once it is stored
                    Mom.lockClientList();
                    // This includes the sender, so its next get also returns the full state.
                    for (int i = 0; i < Mom.clientList.size(); i++)
                        Mom.clientList.elementAt(i).SetNewState();
                    Mom.unlockClientList();
                    out.println("Ok.");
                }
                else if (inputLine.equals("bye")) {
                    break;	// This will exit the loop and close the client (on his side they should close on their own)
                }
                else {
                    out.println("Error! Type a command (get, put, bye, melody or param change). You entered: " +inputLine);
                }
            }
            // Sent on every exit from the loop, including a lost connection.
            out.println("bye");
            // Now let's remove this client from the vector list
            Mom.remove(index);
            // Rebuilt without the removed client's melody.
            Mom.UpdateMelody();
            out.close();
            in.close();
            // The last client to leave stops the server.
            Mom.StopServerIfNoClients();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
