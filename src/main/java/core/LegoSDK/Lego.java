/*
 * Entry object for the robot. It builds one Communication, hands it to a Singer, a Driver and an
 * LEDController, and forwards drive calls to the Driver and note calls to the Singer. SetUp,
 * called from the constructor, sets mode to Receiving.
 */
package core.LegoSDK;

import teldaLor.LegoNXTFaceTrackerFree.BluetoothService;

public class Lego {
	
	public RobotMode mode;
	
	private long WaitMillisecondsAfterModeChange = 20;

	private final  int nextSensorCheckInMilisecondsAfterGameStarted  = 1000; 
	
	public boolean isGameStarted = false;
	
    public RoombaSensors SensorsState = new RoombaSensors();
	     
	private Singer singer;
	private Communication communication;
	public  Driver driver;
	private LEDController ledController;

	//***************************************************
	
	public Lego(BluetoothService bluetoorhService){
		
		// Created first, because the other three helpers take it in their constructors.
		communication = new Communication(bluetoorhService);
		singer = new Singer(communication);
		driver = new Driver(communication);
		ledController = new LEDController(communication);
		
		SetUp();
	}
	
	//***************************************************
	
	private void SetUp(){	

		mode = RobotMode.Receiving;
	}
	
	
	// Drive
	
	public boolean StopDriving(){
						
		return driver.StopDriving();
	}
	
	public boolean Drive(Trip trip){		
		
		return driver.Drive(trip);
	}
	
	
	// Music
	
	public boolean AddNote(Note note){
		
		return singer.AddNote(note);
	}
	
	public void PrepareForNewSongSet(){
		
		singer.PrepareForNewSongSet();
	}
	
	public void PlayNote(Note note){
		
		singer.PlayNote(note);
	}	
}
