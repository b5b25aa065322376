package core.LegoSDK;

/**
 * Driver sends RadiusLeft × Velocity as the power of motor C (left wheel) and RadiusRight ×
 * Velocity as the power of motor B (right wheel).
 */
public class Trip {

	private static final int DefaultVelocity = 75; // NXT power is -100..100

	public int RadiusLeft;
	public int RadiusRight;
	public int Velocity = DefaultVelocity;
	
	public Trip(TripDirection direction){
		
		// Radii are only -1, 0 or 1, so each motor gets ±Velocity or 0. SpinClockWise sends 75 to
		// C and -75 to B.
		switch(direction){
		
		case Forward:
			RadiusLeft = 1;
			RadiusRight = 1;
			break;
		case Backward:
			RadiusLeft = -1;
			RadiusRight = -1;
			break;
		case SpinClockWise:
			RadiusLeft = 1;
			RadiusRight = -1;
			break;
		case SpinCounterClockWise:
			RadiusLeft = -1;
			RadiusRight = 1;
			break;
		case DontMove:
			RadiusLeft = 0;
			RadiusRight = 0;
			break;
		}
	}
}
