/*
 * Clamps a pitch to 200..14000 and converts a duration in milliseconds to 64ths of a second, e.g.
 * 500 ms becomes 32, capped at 5000 units for inputs above 78125 ms.
 */
package core.LegoSDK;

public class Note {
	
	private int minNoteNum = 200; 
	private int maxNoteNum = 14000;
	private int maxNoteDuration = 5000;
	
	public int NoteNumber;
	public int NoteDuration;
	
	public Note(int noteNumber, int durationMilliseconds){

		if(noteNumber < minNoteNum){
			NoteNumber = minNoteNum;
		}
		else if(noteNumber > maxNoteNum){
			NoteNumber = maxNoteNum;
		}
		else{
			NoteNumber = noteNumber;
		}
		
		double convertedNoteDuration = (durationMilliseconds/1000d) * 64d;
		
		if(convertedNoteDuration > maxNoteDuration){
			NoteDuration = maxNoteDuration;
		}
		else{
			NoteDuration = (int)convertedNoteDuration;
		}
	}
}
