package javax.sound.midi;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JFileChooser;

public class test2
{
	public static final int NOTE_ON = 0x90;
	public static final int NOTE_OFF = 0x80;
	public static final int META = 0xFF;

	public static void main(String[] args) throws Exception {
		
		Track track_tempo = null; //pista específica para los tempos
		Sequence sequence = null; //Sequence (a partir del MID)
		PrintWriter writer=null;
		JFileChooser dialogue = new JFileChooser(new File("."));
		if (dialogue.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
			File fichier = dialogue.getSelectedFile();
			sequence = MidiSystem.getSequence(fichier);
			// The file is opened in append mode, so running again on the same MIDI file adds a
			// second score after the first.
			writer= new PrintWriter(new FileWriter(fichier.getPath()+".asco.txt",true));
		}
		
		if (sequence != null) {
			int i = -1;
			int j=0; // j is the note index
			
			int k=0;
			boolean stop=false;
			double inter_onset1 = 0; //inter-onset interval of the note (in ticks)
			long tick2=0;
			int key2 = 0;
			
			//Get tempo
			Track [] tracks = sequence.getTracks();
	 	          
			i++; //first track for the tempo
			// Track 0 is taken as the tempo track, so a file with no tracks throws here.
			track_tempo = tracks[i];
			long current_pos=0; //position of the current note
			long tempo_microseconds = getTempo(track_tempo, current_pos); //microb per beat
					
			// For example, 500000 microseconds per beat gives 60000000 / 500000 = 120 BPM.
			double tempo = 60000000.0 / tempo_microseconds; //microb/microminB = b/min
			// beat2ms converts beats to milliseconds at the live tempo; for example, 1 beat at 120
			// BPM gives 500 ms.
			writer.println("@FUN_DEF beat2ms(X) {");
			writer.println("1000*X*60.0/RT_TEMPO");
			writer.println("}");
			writer.println("BPM "+tempo);
			writer.println("NOTE"+"  "+0.0+"  "+1.0);
		    
			//NOTE: we assume here that the first track contains the notes of the first staff (i=1, or i=0 in a single-track file)
			Track track = tracks[ Math.min(1, tracks.length-1) ];
//==============================
//First, we write the notes of the first voice 

			ArrayList<Integer> keys = new ArrayList<Integer> ();
			int key=0;
			// Setting stop at the first sounding note ends this loop, so only the first onset of
			// the first voice is handled here.
			for ( j = 0; j < track.size() & !stop; j++ ) {
				MidiEvent event = track.get( j );
				MidiMessage message = event.getMessage();
				if (message instanceof ShortMessage) {
					ShortMessage sm=((ShortMessage)message);
					if(sm.getCommand()==NOTE_ON && sm.getData2()!=0) { //new note
						key=sm.getData1();
						keys.add(key);
						current_pos=event.getTick();
						// When the next onset is found, k is left one past that event, and the
						// later pass over the first voice resumes from there.
						for ( k= j+1; k < track.size () & !stop ; k++ ) {
							MidiEvent event2 = track.get( k );
							MidiMessage message2 = event2.getMessage();
							if (message2 instanceof ShortMessage) {
								ShortMessage sm2 = (ShortMessage) message2;
								// A NOTE_ON with velocity 0 is a release, so only nonzero
								// velocities count as onsets; notes at the same tick join a chord.
								if(sm2.getCommand() == NOTE_ON && sm2.getData2()!=0 && sm2.getData1()!=0 && event2.getTick()==event.getTick()) 
									keys.add(sm2.getData1());
								else if(sm2.getCommand()==NOTE_ON && sm2.getData2()!=0 && sm2.getData1()!=0 && event2.getTick()!=event.getTick()) {
									stop=true;
									key2=sm2.getData1();
									tick2=event2.getTick();
									inter_onset1=event2.getTick()-event.getTick();
								
								}
							}
						}
						//if no overlap notes:
						if(!stop){
							// With no later onset, the duration falls back to the time until the
							// first note is released; -1 marks "not found yet".
							stop=true;
							inter_onset1=-1;
							for ( int l=j; l < track.size() & inter_onset1==-1; l++ ) {
								MidiEvent event3 = track.get( l );
								MidiMessage message3 = event3.getMessage();
								if (message3 instanceof ShortMessage) {
									ShortMessage sm3 = (ShortMessage) message3;
									if (sm3.getCommand() == NOTE_ON ) {
										int key3 = sm3.getData1();
										int velocity3 = sm3.getData2();
										if (key3 == key && velocity3 == 0) {
											inter_onset1 = event3.getTick()-event.getTick();

										}
									} else if (sm3.getCommand() == NOTE_OFF) {
										int key3 = sm3.getData1();
										if (key3 == key) 
											inter_onset1 = event3.getTick()-event.getTick();
									}
								}
							}
							if(inter_onset1==-1) 
								inter_onset1=1; //Make sure duration is bigger than 0
						}
					}
				}
			}
//======================================
			//Convert the inter-onset from ticks to beats
			double io=inter_onset1/sequence.getResolution();
			//Round the duration to 4 decimals				
			io = Math.round((io) * Math.pow(10,4)) / Math.pow(10,4);
			if(io<0) io=0;

			if(keys.size()==1) 
				writer.println("NOTE "+key+" "+io);
			if(keys.size()>1){
				writer.print("CHORD (");
				for(int j2=0; j2<keys.size(); j2++) writer.print(keys.get(j2)+" ");
				writer.println(") "+io);
			}

//Then, we write the notes of the other voices
			for ( i = 2; i < tracks.length; i++ ) {
				Track trackG= tracks[ i ];
				// Each voice measures its first delay from the first onset of voice one, and later
				// delays from its own previous onset.
				long current_posG=current_pos;
				writer.println("GFWD"+" G"+i+" @tight");
				writer.println("{ ");
				for ( j = 0; j < trackG.size(); j++ ) {
					MidiEvent eventG = trackG.get( j );
					MidiMessage messageG = eventG.getMessage();
					if (messageG instanceof ShortMessage) {
						ShortMessage smG = (ShortMessage) messageG;
						if (smG.getCommand() == NOTE_ON && smG.getData2() != 0) {
							int keyG = smG.getData1();
							int velocityG = smG.getData2();
							long delayG=eventG.getTick()-current_posG;
							current_posG=eventG.getTick();
							long duration=-1;
							// The search starts at the note-on itself, which cannot match because
							// its velocity is nonzero.
							for ( int m= j; m < trackG.size() & duration==-1; m++ ) {
								MidiEvent eventG2 = trackG.get( m );
								MidiMessage messageG2 = eventG2.getMessage();
								if (messageG2 instanceof ShortMessage) {
									ShortMessage smG2 = (ShortMessage) messageG2;
									if (smG2.getCommand() == NOTE_ON ) {
										int key4 = smG2.getData1();
										int velocityG2 = smG2.getData2();
										if (key4 == keyG && velocityG2 == 0) {
											duration = eventG2.getTick()-eventG.getTick();

										}
									} else if (smG2.getCommand() == NOTE_OFF) {
										int key5 = smG2.getData1();
										if (key5 == keyG) {
											duration = eventG2.getTick()-eventG.getTick();
										}
									}
								}
							}

							// A note that is never released is not written.
							if(duration!=-1){
								//Convert delay from ticks to beats
								double del_t=((double)(delayG)/sequence.getResolution());
								//Round delay to 4 decimals				
								del_t = Math.round((del_t) * Math.pow(10,4)) / Math.pow(10,4);										
								//Convert duration from ticks to beats
								double dur_t=((double)(duration)/sequence.getResolution());

								//Round the duration to 4 decimals	
								dur_t = Math.round((dur_t) * Math.pow(10,4)) / Math.pow(10,4);
								// Notes before the first onset of voice one would give a negative
								// delay, so it is clamped to 0.
								if(del_t<0) del_t=0;
								if(dur_t<0) dur_t=0;
								writer.println(del_t+" mnote "+keyG+" "+velocityG+" @beat2ms("+dur_t+")");
							}
						}		
					}
				}
				writer.println("}");
			}
//======================================
//After writing the GFWDs, write the first voice again until the end (stop=true and k=final index)
			track = tracks[ Math.min(1, tracks.length-1) ];
			key=key2;
			keys.clear();
			keys.add(key);
			for ( i = k; i < track.size(); i++ ) { 	
		       		
				// Every onset in this pass is measured from tick2, the tick of the onset in
				// progress.
				long tick1=tick2;
				MidiEvent event2 = track.get( i );
				MidiMessage message2 = event2.getMessage();
				if (message2 instanceof ShortMessage) {
					ShortMessage sm2 = (ShortMessage) message2;
					if(sm2.getCommand() == NOTE_ON && sm2.getData2()!=0 && sm2.getData1()!=0 && event2.getTick()==tick1) 
						keys.add(sm2.getData1());
					else if(sm2.getCommand()==NOTE_ON && sm2.getData2()!=0 && sm2.getData1()!=0 && event2.getTick()!=tick1) {
						stop=true;
						key2=sm2.getData1();
						tick2=event2.getTick();
						inter_onset1=event2.getTick()-tick1;

						io=inter_onset1/sequence.getResolution();
						//Round the duration to 4 decimals				
						io = Math.round((io) * Math.pow(10,4)) / Math.pow(10,4);

						if(keys.size()==1) 
							writer.println("NOTE "+key+" "+io);
						if(keys.size()>1){
							writer.print("CHORD (");
							for(int j2=0; j2<keys.size(); j2++) writer.print(keys.get(j2)+" ");
							writer.println(") "+io);
						}				
						key=key2;
						keys.clear();
						keys.add(key);
					}
				}
			}
			// The last onset has no successor, so its length is taken from the release of its key.
			for ( int l=k; l < track.size(); l++ ) { 	
				long tick1=tick2;
				MidiEvent event2 = track.get( l );
				MidiMessage message2 = event2.getMessage();
				if (message2 instanceof ShortMessage) {
					ShortMessage sm2 = (ShortMessage) message2;
					if (sm2.getCommand() == NOTE_ON ) {
						int key5 = sm2.getData1();
						int velocity2 = sm2.getData2();
						if (key5 == key && velocity2 == 0) {
							inter_onset1 = event2.getTick()-tick1;

						}
					} else if (sm2.getCommand() == NOTE_OFF) {
						int key5 = sm2.getData1();
						if (key5 == key) 
							inter_onset1 = event2.getTick()-tick1;
					}
				}
			}
			if(inter_onset1==-1) 
				inter_onset1=1; //Make sure duration is bigger than 0

			//Convert the inter-onset from ticks to beats
			io=(inter_onset1/sequence.getResolution());
	
			//Round the duration to 4 decimals				
			io = Math.round((io) * Math.pow(10,4)) / Math.pow(10,4);
			if(io<0) io=0;
			if(keys.size()==1) 
				writer.println("NOTE "+key+" "+io);
			if(keys.size()>1){
				writer.print("CHORD(");
				for(int j2=0; j2<keys.size(); j2++) writer.print(keys.get(j2)+" ");
				writer.println(") "+io);
			}
			writer.flush();
			writer.close();
			return;
		}
	}
	
	
	/* Returns the tempo (microseconds per beat) in effect at current_pos,
	   read from the tempo meta events (type 0x51) of the track; 500000 by default. */

	public static long getTempo(Track track, long current_pos){
	  	long tick=0;
	  	long microseconds_final = 500000;
	  	long microseconds =500000;
	   	// The loop ends once an event past current_pos is read, but microseconds_final is copied
	   	// before each event is read, so it holds the tempo set by the events visited before the
	   	// last one.
	   	for(int i = 0; i < track.size() & tick<=current_pos; i++){
		 	microseconds_final = microseconds;
			MidiEvent event = track.get(i);
			tick=event.getTick();
			if(tick<=current_pos){	
				MidiMessage message = event.getMessage();
				if (message.getStatus() == META) {          
					MetaMessage mm = (MetaMessage) message;
					if(mm.getType()==0x51){
						// The tempo is three big-endian bytes; for example 07 A1 20 gives 0x07A120
						// = 500000, the default, which is 120 BPM.
						microseconds = 0L;
						microseconds |= ((mm.getData()[0] << 16)); //microseconds/beat or microb/b
						microseconds |= ((mm.getData()[1] & 0xff) << 8);
						microseconds |= ((mm.getData()[2] & 0xff) << 0);
					}
				}
			}
		}
		return microseconds_final;
	}	
}
