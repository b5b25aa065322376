package core.LegoSDK;

/**
 * The ways Driver can move the robot.
 */
public enum TripDirection {

	/**
	 * Trip's switch gives each constant its wheel signs; a constant missing there leaves both
	 * radii 0.
	 */
	Forward,
	Backward,
	SpinClockWise,
	SpinCounterClockWise,
	DontMove
}
