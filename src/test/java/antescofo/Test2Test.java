/*
 * Runs test2 end to end: each test builds a small MIDI sequence in a temporary folder and runs
 * test2.main, while a background thread plays the user in the file chooser. The tests then compare
 * the text written next to the chosen file with the expected score. getTempo is also checked
 * directly. The tempo and note helpers add events to tracks, and the file must exist before
 * runMain so the chooser can select it.
 */
package antescofo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.midi.test2;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* Runs test2.main as a user does, under a display (Xvfb in CI), answering its file chooser. */
public class Test2Test
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	static final String HEADER = "@FUN_DEF beat2ms(X) {\n1000*X*60.0/RT_TEMPO\n}\n";

	static void tempo(Track track, int microseconds, long tick) throws Exception {
		// The tempo meta event (type 0x51) holds microseconds per quarter note as three big-endian
		// bytes. For example, 600000 is 0x0927C0, which gives the bytes 0x09, 0x27 and 0xC0, or
		// 60,000,000 / 600000 = 100 BPM.
		byte[] data = { (byte) (microseconds >> 16), (byte) (microseconds >> 8), (byte) microseconds };
		track.add(new MidiEvent(new MetaMessage(0x51, data, 3), tick));
	}

	static void note(Track track, int key, int velocity, long on, long off, boolean offByNoteOn) throws Exception {
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, velocity), on));
		track.add(new MidiEvent(new ShortMessage(offByNoteOn ? ShortMessage.NOTE_ON : ShortMessage.NOTE_OFF, 0, key, 0), off));
	}

	/* A format-1 file at 480 ticks per beat: tempo, melody with a chord, accompaniment. */
	File midiFile() throws Exception {
		// At 480 ticks per beat, 480 ticks is 1.0 beat and 960 ticks is 2.0 beats in the expected
		// output.
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		tempo(sequence.createTrack(), 857143, 0);
		Track melody = sequence.createTrack();
		note(melody, 60, 90, 0, 480, false);
		note(melody, 62, 90, 480, 960, false);
		note(melody, 64, 90, 960, 1440, false);
		note(melody, 67, 90, 960, 1440, false);
		note(melody, 65, 90, 1440, 2400, false);
		Track accompaniment = sequence.createTrack();
		note(accompaniment, 48, 80, 0, 960, false);
		note(accompaniment, 43, 70, 960, 1920, true);
		File file = folder.newFile("song.mid");
		MidiSystem.write(sequence, 1, file);
		return file;
	}

	/* Runs main while another thread selects the file in the showing chooser, then approves or cancels. */
	static void runMain(File file, boolean approve) throws Exception {
		Thread user = new Thread(() -> {
			try {
				while (true) {
					// Polls every 100 ms until a showing dialog holds a JFileChooser as its first
					// content component.
					for (Window window : Window.getWindows())
						if (window instanceof JDialog && window.isShowing()
								&& ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser) {
							JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
							// Swing components must be changed on the event dispatch thread, and
							// invokeAndWait blocks until that is done.
							SwingUtilities.invokeAndWait(() -> {
								chooser.setSelectedFile(file);
								if (approve) chooser.approveSelection(); else chooser.cancelSelection();
							});
							return;
						}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// A daemon thread won't keep the JVM alive if no chooser ever appears.
		user.setDaemon(true);
		user.start();
		test2.main(new String[0]);
	}

	/**
	 * The timeout ends the test if the chooser is never answered.
	 */
	@Test(timeout = 60000)
	public void writesTheScoreOfTheChosenFile() throws Exception {
		File file = midiFile();
		runMain(file, true);
		// The BPM is 60,000,000 / 857143. Note 65 runs from tick 1440 to 2400, which is 960 ticks
		// or 2.0 beats. Notes 64 and 67 start together at 960, so they print as one CHORD line.
		assertEquals(HEADER + "BPM 69.99998833333528\n"
				+ "NOTE  0.0  1.0\n"
				+ "NOTE 60 1.0\n"
				+ "GFWD G2 @tight\n"
				+ "{ \n"
				+ "0.0 mnote 48 80 @beat2ms(2.0)\n"
				+ "2.0 mnote 43 70 @beat2ms(2.0)\n"
				+ "}\n"
				+ "NOTE 62 1.0\n"
				+ "CHORD (64 67 ) 1.0\n"
				+ "NOTE 65 2.0\n",
				Files.readString(new File(file.getPath() + ".asco.txt").toPath()));
	}

	@Test(timeout = 60000)
	public void takesTheMelodyOfASingleTrackFile() throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		tempo(track, 600000, 0);
		note(track, 60, 90, 0, 480, false);
		note(track, 62, 90, 480, 1440, false);
		File file = folder.newFile("solo.mid");
		MidiSystem.write(sequence, 0, file);
		runMain(file, true);
		assertEquals(HEADER + "BPM 100.0\n"
				+ "NOTE  0.0  1.0\n"
				+ "NOTE 60 1.0\n"
				+ "NOTE 62 2.0\n",
				Files.readString(new File(file.getPath() + ".asco.txt").toPath()));
	}

	@Test(timeout = 60000)
	public void cancellingWritesNothing() throws Exception {
		File file = midiFile();
		runMain(file, false);
		// Cancelling must leave no output file.
		assertFalse(new File(file.getPath() + ".asco.txt").exists());
	}

	@Test
	public void getTempoGivesTheTempoInEffect() throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 480);
		Track track = sequence.createTrack();
		tempo(track, 600000, 0);
		tempo(track, 400000, 960);
		// The change at tick 960 takes effect at that tick, so tick 959 still sees 600000. A track
		// with no tempo events gives 500000, the MIDI default of 120 BPM.
		assertEquals(600000, test2.getTempo(track, 959));
		assertEquals(400000, test2.getTempo(track, 960));
		assertEquals(400000, test2.getTempo(track, 100000));
		assertEquals(500000, test2.getTempo(sequence.createTrack(), 0));
	}
}
