package core.LegoSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays notes on the NXT with PlayTone direct commands. The notes of a song play in order on a
 * Timer thread, each once the one before has sounded for its duration.
 */
public class Singer {

	private final List<Note> song = new ArrayList<Note>();
	private Timer songTimer;
	private Communication communication;
	
	//***************************************************
	
	public Singer(Communication communication){
		
		this.communication = communication;
	}
	
	//***************************************************
	
	public boolean AddNote(Note note){
		
		if(!communication.IsValid()){
			return false;
		}
		
		synchronized(song){
			
			song.add(note);
			
			// The timer exists only while notes wait. SingSong drops it under this same lock once
			// the list is empty, so a note added later starts a new one.
			if(songTimer == null){
				
				songTimer = new Timer();
				songTimer.schedule(new TimerTask(){
					
					@Override
					public void run() {
						SingSong();
					}
					
				}, 0);
			}
		}
		
		return true;
	}
	
	private void SingSong(){
		
		while(true){
			
			Note note;
			
			synchronized(song){
				
				if(song.isEmpty()){
					// This runs inside the lock. A concurrent AddNote therefore either queues
					// before this check and gets played, or finds songTimer null and starts a
					// fresh timer.
					songTimer.cancel();
					songTimer = null;
					return;
				}
				
				note = song.remove(0);
			}
			
			PlayNote(note);
			
			try {
				// The next PlayTone waits until this tone ends; an interrupt only cuts the wait
				// short.
				Thread.sleep(DurationInMilliseconds(note));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void PrepareForNewSongSet(){
		
		synchronized(song){
			song.clear();
		}
	}
	
	public void PlayNote(Note note){
		
		byte[] frequency = CalculationUtil.DecimalToHighLowBytes(note.NoteNumber);
		byte[] duration = CalculationUtil.DecimalToHighLowBytes(DurationInMilliseconds(note));
		
		// Length 6 and then the PlayTone command's frequency and duration, each low byte first.
		communication.SendCommand(new byte[]{
				0x06, 0x00,
				Commands.CommandType.DirectCommandNoReply,
				Commands.DirectCommand.PlayTone,
				frequency[1], frequency[0],
				duration[1], duration[0]});
	}
	
	/**
	 * Integer division truncates: 32 gives 500 ms, 1 gives 15 ms.
	 */
	private int DurationInMilliseconds(Note note){
		
		// NoteDuration is in 1/64 s units.
		return note.NoteDuration * 1000 / 64;
	}
}
