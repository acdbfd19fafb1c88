import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the command area to input<index>.txt; the new modification time makes the play loop's
 * readState reload the file.
 */
class CompoundMelodySaveListener implements ActionListener{
	final OneBitNetDance d;
	final OneBitNetDance.CompoundMelodyWindow cmv;
	CompoundMelodySaveListener(OneBitNetDance.CompoundMelodyWindow c, OneBitNetDance dd){
		cmv = c;
		d = dd;
	}
	public void actionPerformed(final ActionEvent ae) {
		try (FileWriter fstream = new FileWriter("input" + d.index + ".txt");
			// Create file: opens new file to write to disk
			BufferedWriter out = new BufferedWriter(fstream)) {
			// Writes to buffer instead of directly to disk
			out.write(cmv.commandArea.getText());
			// both are closed, also when the write fails
		} catch (IOException e) {
			// On failure nothing else happens; the loop keeps the old file.
			System.out.println("E015: Cannot save to input" + d.index + ".txt");
		}
	}
}
