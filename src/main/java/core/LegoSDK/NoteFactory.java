/*
 * Builds Note objects at fixed offsets above a starting pitch. Each no-argument getter that has a
 * boolean twin calls it with false and so uses defaultDuration; passing true picks longerDuration
 * instead. The Diez getters and GetSi use only defaultDuration. Durations are given in
 * milliseconds and converted by Note.
 */
package core.LegoSDK;

public class NoteFactory {

	final int longerDuration;
	final int defaultDuration;
	final int octavaStart;
	
	/**
	 * Clamps the start to 200..14000, e.g. 100 becomes 200 and 20000 becomes 14000.
	 */
	public NoteFactory(int octaveStartHrtz, int defaultDurationMilliseconds, int longDurationInMilliseconds){
		
		final int minHrtz = 200;
		
		int hrtz = octaveStartHrtz;
		
		if(octaveStartHrtz < minHrtz){
			hrtz = minHrtz;
		}
		
		if(octaveStartHrtz > 14000){
			hrtz = 14000;
		}
		
		// Kept in milliseconds, unchecked; Note converts and caps them later.
		longerDuration = longDurationInMilliseconds;
		defaultDuration = defaultDurationMilliseconds;
		octavaStart = hrtz;
	}
	
	
	
	/**
	 * Offsets from octavaStart: Do 0, DoDiez 1, Re 2, ReDiez 3, Mi 4, Fa 5, FaDiez 6, Sol 7,
	 * SolDiez 8, La 9, LaDiez 10, Si 11, Do2 12, Re2 14, Mi2 16.
	 */
	public Note GetDo2(){
		return GetDo2(false);
	}
	
	public Note GetDo(){
		return GetDo(false);
	}
	
	public Note GetDoDiez(){		
		return new Note((byte)(octavaStart + 1), defaultDuration);
	}
	
	public Note GetRe(){
		return GetRe(false);
	}
	
	public Note GetReDiez(){
		return new Note((byte)(octavaStart + 3), defaultDuration);
	}
	
	public Note GetMi(){
		return GetMi(false);
	}
	
	public Note GetFa(){
		return GetFa(false);
	}
	
	public Note GetFaDiez(){
		return new Note((byte)(octavaStart + 6), defaultDuration);
	}
	
	public Note GetSol(){
		return GetSol(false);
	}
	
	public Note GetSolDiez(){
		return new Note((byte)(octavaStart + 8), defaultDuration);
	}
	
	public Note GetLa(){
		return GetLa(false);
	}
	
	public Note GetLaDiez(){
		return new Note((byte)(octavaStart + 10), defaultDuration);
	}
	
	public Note GetSi(){		
		return new Note((byte)(octavaStart + 11), defaultDuration);
	}
	
	public Note GetRe2(){
		return GetRe2(false);
		
	}
	
	public Note GetMi2(){
		return GetMi2(false);
		
	}		 
	
	/**
	 * Each boolean getter picks the duration first, then adds its own offset.
	 */
	public Note GetSol(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 7), newDuration);		
	}
	
	public Note GetRe(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 2), newDuration);
	}
	
	public Note GetFa(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 5), newDuration);
	}
	
	public Note GetMi(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 4), newDuration);		
	}
	
	public Note GetDo(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note(octavaStart, newDuration);		
	}
	
	public Note GetDo2(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 12), newDuration);		
	}
	
	public Note GetLa(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 9), newDuration);
	}

	public Note GetRe2(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 14), newDuration);
	}
	
	public Note GetMi2(boolean shouldHoldLonger){
		
		int newDuration = defaultDuration;
		
		if(shouldHoldLonger){
			newDuration = longerDuration;			
		}
		
		return new Note((byte)(octavaStart + 16), newDuration);
	}
}
