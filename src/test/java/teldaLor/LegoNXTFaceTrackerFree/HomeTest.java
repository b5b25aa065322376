/*
 * Drives Home through Robolectric: launch with the splash and the disconnected look, resuming on
 * an idle service, missing or disabled Bluetooth, the help and share buttons, and picking a robot
 * that connects or fails. Expectations read BluetoothService's state numbers (0 none, 1 listening,
 * 3 connected) and the visibility of Home's connect, play and progress views. Robot.pair()
 * precedes the tests that need a usable adapter. Tests without it check how Home handles an
 * adapter that is missing or off.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

/** Home, the launcher, run as a user would. Also the start: mvn -B test -Dtest=HomeTest */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		Game.mBluetoothAdapter = null;
		Game.mBluetoothService = null;
	}

	private static int visibility(Activity home, int id) {
		return home.findViewById(id).getVisibility();
	}

	/**
	 * Shared by the launch, resume and failed-connect tests, each of which must end with no robot
	 * shown as connected.
	 */
	private static void assertDisconnectedLook(Activity home) {
		assertEquals(View.VISIBLE, visibility(home, R.id.btnDisconnected));
		assertEquals(View.VISIBLE, visibility(home, R.id.playDisabledBtn));
		assertEquals(View.GONE, visibility(home, R.id.btnConnected));
		assertEquals(View.GONE, visibility(home, R.id.playActiveBtn));
		assertEquals(View.GONE, visibility(home, R.id.progressBarHome));
	}

	@Test
	public void launchShowsSplashThenTheDisconnectedLook() {
		Robot.pair();
		Home home = Robolectric.buildActivity(Home.class).setup().get();

		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertDisconnectedLook(home);
		// Every ImageView beside the help button must have a drawable, so a missing image resource
		// fails the test.
		ViewGroup layout = (ViewGroup) home.findViewById(R.id.btnHelp).getParent();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof ImageView) {
				assertNotNull(((ImageView) layout.getChildAt(i)).getDrawable());
			}
		}
		assertEquals(1, Game.mBluetoothService.getState()); // started, listening

		// The splash is still up at 2900 ms and gone by 3000 ms, which pins its timeout between
		// the two.
		shadowOf(Looper.getMainLooper()).idleFor(2900, TimeUnit.MILLISECONDS);
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		assertFalse(splash.isShowing());
	}

	@Test
	public void resumingOnAnIdleServiceKeepsTheDisconnectedLook() {
		Robot.pair();
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		controller.pause();
		Game.mBluetoothService.stop(); // idle, as after another Home's destroy

		// stop() left the service at 0. Resuming must bring it back to 1, which start() sets, with
		// the look unchanged.
		controller.resume();
		assertDisconnectedLook(controller.get());
		assertEquals(1, Game.mBluetoothService.getState());
	}

	@Test
	public void withoutBluetoothTheAlertShowsAndHomeFinishes() {
		// With Bluetooth unsupported, Home alerts and must not finish until the alert's positive
		// button is pressed and the looper runs.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Home home = Robolectric.buildActivity(Home.class).setup().get();

		AlertDialog alert = Robot.latestAlert();
		assertEquals("Bluetooth is not available", shadowOf(alert).getTitle().toString());
		assertFalse(home.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndARefusalFinishes() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();

		// Code 3 is the enable request. The service stays null until the user answers, and a
		// refusal ends in an alert whose button finishes Home.
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(3, request.requestCode);
		assertNull(Game.mBluetoothService);

		shadowOf(home).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		AlertDialog alert = Robot.latestAlert();
		assertEquals("Bluetooth notification", shadowOf(alert).getTitle().toString());
		assertFalse(home.isFinishing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
	}

	@Test
	public void bluetoothAllowedCreatesTheService() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		IntentForResult request = shadowOf(home).getNextStartedActivityForResult();

		// RESULT_OK for the enable request is enough for Home to build the service.
		shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertNotNull(Game.mBluetoothService);
	}

	@Test
	public void helpButtonShowsHelp() {
		Robot.pair();
		Home home = Robolectric.buildActivity(Home.class).setup().get();

		home.findViewById(R.id.btnHelp).performClick();
		AlertDialog help = Robot.latestAlert();
		assertTrue(help.isShowing());
		assertEquals("Help", shadowOf(help).getTitle().toString());
	}

	@Test
	public void shareButtonOffersATextToShare() {
		Robot.pair();
		Home home = Robolectric.buildActivity(Home.class).setup().get();

		home.findViewById(R.id.btnShare).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("http"));
	}

	/**
	 * The disconnected button opens the device picker with request code 1; the picker's intent is
	 * what receiveResult answers in the connect tests.
	 */
	private static IntentForResult pickRobot(Home home) {
		home.findViewById(R.id.btnDisconnected).performClick();
		IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(1, pick.requestCode);
		return pick;
	}

	@Test
	public void connectButtonConnectsToThePickedRobot() throws Exception {
		Robot.pair();
		ShadowBluetoothSocket socket = shadowOf(Robot.socket());
		ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
		Home home = controller.get();
		IntentForResult pick = pickRobot(home);

		// blockConnect holds ConnectThread inside connect(), so the state stays STATE_CONNECTING
		// long enough to see the progress bar shown and the disconnected button INVISIBLE, not
		// GONE.
		socket.blockConnect();
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Robot.ADDRESS));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, visibility(home, R.id.progressBarHome));
		assertEquals(View.INVISIBLE, visibility(home, R.id.btnDisconnected));

		// Releasing it lets connected() run. The state becomes 3 and, once the message reaches
		// Home, the connected and active-play views show and the progress bar hides.
		socket.unblockConnect();
		Robot.waitFor(() -> visibility(home, R.id.btnConnected) == View.VISIBLE);
		assertEquals(3, Game.mBluetoothService.getState());
		assertEquals(View.VISIBLE, visibility(home, R.id.playActiveBtn));
		assertEquals(View.GONE, visibility(home, R.id.progressBarHome));

		// Destroying Home must stop the service, which sets STATE_NONE (0).
		controller.pause().stop().destroy();
		assertEquals(0, Game.mBluetoothService.getState());
	}

	@Test
	public void aFailedConnectShowsTheAlertAndTheDisconnectedLook() throws IOException, InterruptedException {
		Robot.pair();
		// With the socket already closed, connect() throws and ConnectThread calls
		// connectionFailed. The service returns to 1, and Home shows the alert and the
		// disconnected look again.
		Robot.socket().close(); // the robot is off
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		IntentForResult pick = pickRobot(home);

		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Robot.ADDRESS));
		Robot.waitFor(() -> Game.mBluetoothService.getState() == 1);
		AlertDialog alert = Robot.latestAlert();
		assertEquals("Bluetooth Notification", shadowOf(alert).getTitle().toString());
		assertDisconnectedLook(home);
	}
}
