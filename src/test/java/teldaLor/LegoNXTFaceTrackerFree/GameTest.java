/*
 * Runs Game under Robolectric with a robot link from Robot.connectedService() and a registered
 * front camera, then feeds it faces through ShadowFaceCamera and reads back the bytes the robot
 * received. Each face in camera coordinates should yield one pair of SetOutputState packets whose
 * powers follow Trip's table at power 75. The frame DrawingView receives should track the face in
 * both orientations. Other tests cover leaving the game, a missing front camera, a fresh or absent
 * service, link alerts, reconnecting, and a robot that never answers.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import camera.ShadowFaceCamera;
import core.common.CameraPreview;
import core.common.DrawingView;
import core.LegoSDK.Communication;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	private ActivityController<Game> controller;

	@Before
	public void connectTheRobotAndRegisterTheFrontCamera() throws Exception {
		Game.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		Game.mBluetoothService = Robot.connectedService();
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, front);
	}

	/** Game as the play button starts it, with its board up and the preview's surface made. */
	private Game play(Intent intent) throws Exception {
		// setup() runs create, start and resume. The board is polled with Robot.waitFor instead of
		// being asserted at once. Each callback on the fake surface holder then gets
		// surfaceCreated by hand, which is what starts CameraPreview's preview and face detection.
		controller = Robolectric.buildActivity(Game.class, intent).setup();
		Game game = controller.get();
		Robot.waitFor(() -> game.findViewById(R.id.btnGamdBoard).getVisibility() == View.VISIBLE);
		ViewGroup preview = game.findViewById(R.id.camera_preview);
		ShadowSurfaceView surface = Shadow.extract(preview.getChildAt(0));
		for (SurfaceHolder.Callback callback : surface.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getFakeSurfaceHolder());
		}
		Robot.received(); // nothing but what the faces make
		return game;
	}

	/**
	 * Camera faces use the -1000..1000 coordinate space. Every test face spans x -200..200 and
	 * varies only top and bottom, so face(-300, 300) is 600 tall and centred, while face(-25, 425)
	 * is 450 tall and centred at y 200.
	 */
	private static Camera.Face face(int top, int bottom) {
		Camera.Face face = new Camera.Face();
		face.rect = new Rect(-200, top, 200, bottom);
		return face;
	}

	/** The robot's motor powers from one SetOutputState pair: {left (port C), right (port B)}. */
	private static byte[] powersSent(Camera.Face... faces) throws Exception {
		// Asserting that detection ran makes a stopped detection fail here, rather than read as a
		// frame that sent nothing.
		assertTrue(ShadowFaceCamera.detectFaces(faces));
		byte[] packets = Robot.received();
		// An empty read means Game sent nothing for this frame, and that is returned as null.
		if (packets.length == 0) {
			return null;
		}
		// 28 bytes are two 14-byte packets. Offset 4 is the first packet's port (2, motor C) and
		// offset 18 = 14 + 4 is the second's (1, motor B), each followed by its power byte.
		assertEquals(28, packets.length);
		assertEquals(2, packets[4]);
		assertEquals(1, packets[18]);
		return new byte[] { packets[5], packets[19] };
	}

	@Test
	public void playButtonStartsTheGameWithCameraBoardAndFaceDetection() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		home.findViewById(R.id.playActiveBtn).performClick();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(Game.class.getName(), started.getComponent().getClassName());

		Game game = play(started);
		assertEquals(View.VISIBLE, game.findViewById(R.id.btnConnected).getVisibility());
		assertEquals(View.GONE, game.findViewById(R.id.progressBar).getVisibility());
		ViewGroup board = game.findViewById(R.id.btnGamdBoard);
		assertTrue(board.getChildAt(0) instanceof DrawingView);
		assertTrue(((ViewGroup) game.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);
		assertTrue(ShadowFaceCamera.detectFaces(face(-300, 300)));
	}

	/**
	 * Powers are Trip's radii times 75. Heights 600, 300 and 450 with centre 0 pick Backward,
	 * Forward and DontMove, and a 450-tall face centred at y +200 or -200 spins one way or the
	 * other.
	 */
	private void assertDirectionRules() throws Exception {
		assertArrayEquals(new byte[] { -75, -75 }, powersSent(face(-300, 300))); // near: Backward
		assertArrayEquals(new byte[] { 75, 75 }, powersSent(face(-150, 150))); // far: Forward
		assertArrayEquals(new byte[] { 75, -75 }, powersSent(face(-25, 425))); // SpinClockWise
		assertArrayEquals(new byte[] { -75, 75 }, powersSent(face(-425, 25))); // SpinCounterClockWise
		assertArrayEquals(new byte[] { 0, 0 }, powersSent(face(-225, 225))); // centred: DontMove
		assertArrayEquals(new byte[] { 75, 75 }, powersSent(face(-150, 150)));
		assertArrayEquals(null, powersSent(face(-150, 150))); // the same trip is sent once
		assertArrayEquals(new byte[] { 0, 0 }, powersSent()); // no face: DontMove
	}

	/** The face frame for a face right of centre in the picture (left in portrait). */
	private static Rect frameOfAFaceOffCentre(Game game) throws Exception {
		// A face centred at y 200 in camera space is the probe. Its frame is read from the board's
		// DrawingView right after the packets are checked.
		powersSent(face(-25, 425));
		return ((DrawingView) ((ViewGroup) game.findViewById(R.id.btnGamdBoard)).getChildAt(0)).drawingRect;
	}

	private static View preview(Game game) {
		return ((ViewGroup) game.findViewById(R.id.camera_preview)).getChildAt(0);
	}

	@Test
	public void facesInPortraitDriveTheRobotAndMoveTheFrame() throws Exception {
		Game game = play(new Intent());
		assertDirectionRules();

		// Camera y 200 maps to (1000 - 200) / 2000 = 0.4 of the preview's width in portrait,
		// within one pixel.
		assertEquals(preview(game).getWidth() * 0.4, frameOfAFaceOffCentre(game).centerX(), 1);
	}

	@Test
	public void facesInLandscapeDriveTheRobotAndMoveTheFrame() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		Game game = play(new Intent());
		assertDirectionRules();

		Rect frame = frameOfAFaceOffCentre(game);
		// In landscape, x 0 maps to 0.5 of the width and y 200 to (200 + 1000) / 2000 = 0.6 of the
		// height.
		assertEquals(preview(game).getWidth() * 0.5, frame.centerX(), 1);
		assertEquals(preview(game).getHeight() * 0.6, frame.centerY(), 1);
	}

	@Test
	public void leavingTheGameStopsTheRobotAndReleasesTheCamera() throws Exception {
		Game game = play(new Intent());
		powersSent(face(-150, 150));

		// Pausing must send one more 28-byte pair, remove the preview from its container and stop
		// face detection, so detectFaces then reports false.
		controller.pause();
		assertEquals(28, Robot.received().length);
		assertEquals(0, ((ViewGroup) game.findViewById(R.id.camera_preview)).getChildCount());
		assertFalse(ShadowFaceCamera.detectFaces(face(-150, 150)));
	}

	@Test
	public void withoutAFrontCameraTheAlertSendsTheUserHome() throws Exception {
		// With no camera registered, Game must show an alert, polled rather than expected at once,
		// and keep the board hidden. The alert's positive button must start Home.
		ShadowCamera.clearCameraInfo();
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		Robot.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);

		AlertDialog alert = Robot.latestAlert();
		assertEquals("Camera is unavailable", shadowOf(alert).getTitle().toString());
		assertEquals(View.GONE, game.findViewById(R.id.btnGamdBoard).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Home.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aFreshServiceIsStartedButTheBoardWaitsForARobot() throws Exception {
		// A new service starts in STATE_NONE. After Game starts, the test expects 1, STATE_LISTEN,
		// with the board hidden and the pair button offered, since no robot is connected. The
		// sleep and idle give posted work time to run before the checks.
		Game.mBluetoothService = new BluetoothService(RuntimeEnvironment.getApplication(),
				new Handler(Looper.getMainLooper()));
		Game game = Robolectric.buildActivity(Game.class).setup().get();

		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Game.mBluetoothService.getState());
		assertEquals(View.GONE, game.findViewById(R.id.btnGamdBoard).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.btnPairWithRobot).getVisibility());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndARefusalFinishes() {
		// With the adapter off and no service, Game must ask to enable Bluetooth under request
		// code 3, and finish once the refusal's alert is confirmed.
		shadowOf(Game.mBluetoothAdapter).setEnabled(false);
		Game.mBluetoothService = null;
		Game game = Robolectric.buildActivity(Game.class).setup().get();

		IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(3, request.requestCode);
		shadowOf(game).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		AlertDialog alert = Robot.latestAlert();
		assertEquals("Bluetooth notification", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void linkTroubleShowsItsAlertsAndHomeGoesBack() throws Exception {
		Game game = play(new Intent());

		// notifyNoResponse sets STATE_LOST (4) and notifyTurnedOff sets STATE_NOT_RESPONDING (5).
		// Each must raise its own alert, and the first also hides the board.
		Game.mBluetoothService.notifyNoResponse();
		assertEquals("Connection to a robot is lost!", shadowOf(Robot.latestAlert()).getTitle().toString());
		assertEquals(View.GONE, game.findViewById(R.id.btnGamdBoard).getVisibility());
		Game.mBluetoothService.notifyTurnedOff();
		assertEquals("The robot is not responding!", shadowOf(Robot.latestAlert()).getTitle().toString());

		game.findViewById(R.id.home).performClick();
		Intent home = shadowOf(game).getNextStartedActivity();
		assertEquals(Home.class.getName(), home.getComponent().getClassName());
	}

	@Test
	public void connectButtonReconnectsAndAFailureShowsTheToast() throws Exception {
		Game game = play(new Intent());
		// The pair button opens DeviceListActivity for a result. The robot's socket is closed
		// before the address comes back, so ConnectThread's connect fails and connectionFailed
		// returns the service to STATE_LISTEN (1) with its toast message.
		game.findViewById(R.id.btnPairWithRobot).performClick();
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());

		Robot.socket().close(); // the robot went off
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Robot.ADDRESS));
		Robot.waitFor(() -> Game.mBluetoothService.getState() == 1);
		assertEquals("Bluetooth Notification", shadowOf(Robot.latestAlert()).getTitle().toString());
		assertEquals(View.VISIBLE, game.findViewById(R.id.btnPairWithRobot).getVisibility());
	}

	@Test
	public void aRobotThatNeverAnswersWalksTheBaudRatesThenIsReportedOff() throws Exception {
		play(new Intent());
		// A separate Communication shares the service. Nothing is read from the robot, so
		// BluetoothService never resets keepAliveCounter, and the test waits for state 5,
		// STATE_NOT_RESPONDING.
		Communication communication = new Communication(Game.mBluetoothService);

		communication.StartListeningToSensors();
		Robot.waitFor(() -> Game.mBluetoothService.getState() == 5);
		communication.StopListeningToSensors();
		// ISO-8859-1 maps each byte to one character, so indexOf positions compare the order in
		// which the commands were written.
		String sent = new String(Robot.received(), "ISO-8859-1");
		assertTrue(sent.indexOf("SU,115\n") < sent.indexOf("SU,57\n"));
		assertTrue(sent.contains("$$$ST,255\n"));
		assertEquals("The robot is not responding!", shadowOf(Robot.latestAlert()).getTitle().toString());
	}
}
