/*
 * Entry screen of the app: it checks for a Bluetooth adapter, shows a splash dialog over the home
 * layout for 3000 ms, and lets the user pick a robot and then start the Game activity. The adapter
 * and the BluetoothService live in static fields of Game, so this activity and Game share one
 * connection. The calls must run in order: onCreate stores the adapter, onStart creates the
 * service, or onActivityResult creates it once Bluetooth is enabled, and onResume points the
 * service at this activity's mHandler. Service messages arriving on mHandler switch the views
 * between the disconnected, connecting and connected states.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class Home extends Activity {

	/**
	 * Each Home instance binds these views to its own layout in initConstroles.
	 */
	private ImageView btnPairWithRobot, btnConnected, playActiveBtn,
			playDisabledBtn;
	/**
	 * Spinner that is visible only between a CONNECTING state message and the next connected or
	 * disconnected state.
	 */
	private ProgressBar mProgress;
	/**
	 * Holds the splash dialog from showSplashScreen until the delayed runnable in hideSplashScreen
	 * cancels it and sets it back to null.
	 */
	protected Dialog mSplashDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before any setContentView call, and the only one in this class is in
		// licenseWasApproved.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A null adapter means the device has no Bluetooth; Game and this class read the same
		// static field afterwards.
		Game.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// On this path no layout is set and the view fields stay null, which is why
		// deviceIsDisconnected checks for null.
		if (Game.mBluetoothAdapter == null) {
			alertMessage("Bluetooth is not available", Html
					.fromHtml("This device does not support bluetooth!"),
					"OK, will try it on another device", new Runnable() {
						public void run() {
							// Closed on the tap, so the message stays until it is read.
							finish();
						}
					});
		} else {
			showSplashScreen();
			// Runs at once, in the same call, so the home layout is built behind the splash
			// dialog, which still covers it.
			licenseWasApproved();
		}
	}

	private void licenseWasApproved() {
		// Only schedules the dismissal; the splash stays on top of the layout set below for 3000
		// ms.
		hideSplashScreen();

		// Set up the window layout
		setContentView(R.layout.home);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// findViewById searches the current content view, so this has to follow setContentView, or
		// every field would be null.
		initConstroles();

		// The screen starts in the disconnected look; setupHomeMenu in onResume then corrects it
		// from the service state.
		deviceIsDisconnected();
	}

	private void hideSplashScreen() {

		// The Handler is created on the UI thread, so the runnable also runs there, where the
		// dialog may be cancelled.
		Handler hideDialogHandler = new Handler();
		hideDialogHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mSplashDialog != null) {
					if (mSplashDialog.isShowing())
						mSplashDialog.cancel();
					mSplashDialog = null;
				}
			}
		}, 3000);
	}

	private void showSplashScreen() {
		mSplashDialog = new Dialog(this, R.style.Dialog_Fullscreen);
		mSplashDialog.setContentView(R.layout.splash_screen);
		// With back presses ignored, the delayed runnable is the only thing that closes the
		// splash.
		mSplashDialog.setCancelable(false);
		mSplashDialog.show();
	}

	private void initConstroles() {
		// The pair button is the icon shown in the disconnected state, so tapping the
		// "disconnected" icon starts pairing.
		btnPairWithRobot = (ImageView) findViewById(R.id.btnDisconnected);
		btnConnected = (ImageView) findViewById(R.id.btnConnected);
		playActiveBtn = (ImageView) findViewById(R.id.playActiveBtn);
		playDisabledBtn = (ImageView) findViewById(R.id.playDisabledBtn);
		mProgress = (ProgressBar) findViewById(R.id.progressBarHome);
		final ImageView btnHelp = (ImageView) findViewById(R.id.btnHelp);
		final ImageView btnShare = (ImageView) findViewById(R.id.btnShare);

		// Both intents are built once and reused on every tap.
		final Intent serverIntent = new Intent(Home.this,
				DeviceListActivity.class);
		final Intent gameIntent = new Intent(Home.this, Game.class);

		// The chosen device comes back in onActivityResult under REQUEST_CONNECT_DEVICE_SECURE.
		btnPairWithRobot.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(serverIntent,
						Game.REQUEST_CONNECT_DEVICE_SECURE);
			}
		});

		// This icon is visible only in the connected state, so Game can be opened only while
		// connected; playDisabledBtn has no listener.
		playActiveBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(gameIntent);
			}
		});

		btnHelp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Spanned helpHtml = Html
						.fromHtml("To start having fun with Lego NXT, please follow the following instructions:"
								+ "<br><br><b><u>Setting up Lego NXT:</u></b>"
								+ "<br>a.	Build a basic vehicle according to the quick start building instructions (http://mindstorms.lego.com/en-us/support/buildinginstructions/8547/default.aspx)"
								+ "<br>You can use any custom-built car, even the lego segway! Just make sure that:"
								+ "<br>1.	The right wheel’s motor should be connected to the B port."
								+ "<br>2.	The left wheel’s motor should be connected to the C port."
								+ "<br>3.	The car does not have 4 wheels. (it will work fine with every 3 wheels car)"
								+ "<br>b.	Add the docking station for your Android smart phone according the instructions in http://www.appvendor.example/Files/AppFiles/LEGOFaceTrackerBuildingInstructions.pdf;"
								+ "<br>c.	Turn on the robot;"
								+ "<br>d.	Make sure Lego's battery is full;"
								+ "<br>e.	Change Lego sleep time: Go into Lego's brick Settings -> Sleep -> change to 30 minutes;"
								+ "<br>f.	You are done!"
								+ "<br><br><b><u>Connecting the Lego NXT Face Tracker app to your robot:</u></b>"
								+ "<br>a.  On the main screen– click the “Connect” button. If the Bluetooth icon is red – the robot is not connected. If the Bluetooth icon is blue – the robot is connected."
								+ "<br>b.  Select the robot from the list of available Bluetooth devices. "
								+ "Note: Unless you’ve changed, the name should be “NXT”. if you’ve been asked for a password, the default is 1234. (Unless you’ve changed it from the NXT)"
								+ "<br>c.  When the connection is successful – the Bluetooth icon will turn blue, and the button will be disabled."
								+ "<br>d. Insert your Android smart phone into its docking station that you've built;"
								+ "<br><br><b><u>Making your Lego NXT follow your face:</u></b>"
								+ "<br>a.	Place your robot on a clear surface like a table. The robot should be facing towards your face;"
								+ "<br>b.	Click on the big Play button on the top of the main screen."
								+ "<br>c.	Look at your robot till you see your face on the Android’s screen surrounded by a blue frame;"
								+ "<br>d.	The robot will move and correct its position until your face frame in the middle of the screen;"
								+ "<br>e.	Move your pretty face left, right  or away from the robot and you'll see how the robot follows you."
								+ "<br>f.	 The robot will NOT stop driving if it hits something on the way, nor stop before falling from the table. "
								+ "If you are crazy enough to cause this little creature to commit a suicide, you are not deserved for this smart machine!"
								+ "<br>g.	 In case that the Bluetooth connection is lost, the robot will not be stopped – you might need to turn it off manually.  (appropriate message will be shown)"
								+ "<br><br>Act carefully!"
								+ "<br>Lego's life is in your hands! <br>The developers of this app have no responsibility for any damage that can be caused by using the app!"
								+ "<br>Use at your own risk!"
								+ "<br>If you lose control on your robot- just turn it off."
								+ "<br><br>You can always contact support@appvendor.example and suggest new cool features/apps to your cool robot!"
								+ "<br><br>Enjoy! :)");
				// No runnable is passed, so the button just closes the help dialog.
				alertMessage("Help", helpHtml,
						"OK! Can't wait to start the game!");
			}
		});

		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens the system chooser with a plain-text send intent carrying this subject and
				// text.
				share(
						"Check out this cool Lego NXT Face Tracker- android app!",
						"http://www.appvendor.example/Apps/Lego-NXT-Face-Tracker---Android-app.html?x=APP_ID_PLACEHOLDER");
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
		// Without an adapter only the alert from onCreate is up.
		if (Game.mBluetoothAdapter == null)
			return;
		// Check if BT is enabled. If not, ask for permission to enable it
		if (!Game.mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The answer comes back in onActivityResult under REQUEST_ENABLE_BT, which creates the
			// service there instead.
			startActivityForResult(enableIntent, Game.REQUEST_ENABLE_BT);
		} else {
			// The service is created once and kept in Game's static field, so later starts of this
			// activity reuse it.
			if (Game.mBluetoothService == null)
				Game.mBluetoothService = new BluetoothService(this, mHandler);
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Runs on every return to this screen, including from Game, to rebind the handler and
		// refresh the buttons.
		setupHomeMenu();
	}

	private void setupHomeMenu() {
		if (Game.mBluetoothService != null) {
			// Routes the shared service's messages to this activity's handler again.
			Game.mBluetoothService.changeHendler(mHandler);
			if (Game.mBluetoothService.getState() == BluetoothService.STATE_CONNECTED)
				deviceIsConnected();
			else if (Game.mBluetoothService.getState() == BluetoothService.STATE_NONE) {
				// From the idle state the service is started; nothing is connected yet.
				Game.mBluetoothService.start();
				// From STATE_NONE the service is started and the buttons still show disconnected;
				// any other state besides connected also shows disconnected.
				deviceIsDisconnected();
			} else
				deviceIsDisconnected();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Stops the service that Game shares before the activity goes away.
		if (Game.mBluetoothService != null)
			Game.mBluetoothService.stop();
		super.onDestroy();
	}

	private void alertMessage(String title, Spanned msg, String okBtnTxt,
			Runnable onClick) {
		// No dialog is built while the activity is finishing.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(okBtnTxt,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (onClick != null)
								onClick.run();
						}
					});
			AlertDialog dialog = builder.create();
			// Not cancelable, so only the button closes it, and its runnable, such as finish,
			// cannot be skipped with back.
			dialog.setCancelable(false);

			dialog.setOwnerActivity(Home.this);

			// Keeps the fullscreen look of the activity while the alert is shown.
			dialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			dialog.show();
		}
	}

	private void alertMessage(String title, Spanned msg, String okBtnTxt) {
		alertMessage(title, msg, okBtnTxt, null);
	}

	public void share(String subject, String text) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, "Share"));
	}

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		// mHandler is created as a field while the activity is built on the UI thread, so this
		// runs on that thread and may change views.
		@Override
		public void handleMessage(Message msg) {
			// A state change carries the new service state in arg1, and a toast carries text for the
			// user.
			switch (msg.what) {
			case Game.MESSAGE_STATE_CHANGE:
				// LISTEN, NONE and LOST all show the same disconnected buttons.
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED:
					deviceIsConnected();
					break;
				case BluetoothService.STATE_CONNECTING:
					deviceIsConnecting();
					break;
				case BluetoothService.STATE_LISTEN:
				case BluetoothService.STATE_NONE:
				case BluetoothService.STATE_LOST:
					deviceIsDisconnected();
					break;
				}
				break;
			case Game.MESSAGE_TOAST:
				// The service's text is read under the toast key and shown as HTML. Markup such
				// as <br> in it is rendered rather than printed.
				String htmlMsg = msg.getData().getString(Game.TOAST);
				// The button text points the user to try connecting again.
				alertMessage("Bluetooth Notification", Html.fromHtml(htmlMsg),
						"OK, I will try again");
				break;
			}
		}
	};

	/**
	 * State when the machine is not connected via bluetooth
	 */
	private void deviceIsDisconnected() {
		// All five views are assigned together in initConstroles, so a non-null pair button means
		// the others are set too.
		if (btnPairWithRobot != null) {
			btnPairWithRobot.setVisibility(Button.VISIBLE);
			playDisabledBtn.setVisibility(Button.VISIBLE);
			btnConnected.setVisibility(Button.GONE);
			playActiveBtn.setVisibility(Button.GONE);
			mProgress.setVisibility(ProgressBar.GONE);
		}
	}

	/**
	 * State when the machine is during connecting via bluetooth
	 */
	private void deviceIsConnecting() {
		// Only the pair button is hidden and the spinner is shown; the play icons keep whatever
		// state they already had.
		mProgress.setVisibility(ProgressBar.VISIBLE);
		btnPairWithRobot.setVisibility(Button.INVISIBLE);
	}

	/**
	 * State when the machine is currently connected via bluetooth
	 */
	private void deviceIsConnected() {
		// INVISIBLE keeps the space of the disconnected icons, while the connected icons take
		// their place.
		btnPairWithRobot.setVisibility(Button.INVISIBLE);
		playDisabledBtn.setVisibility(Button.INVISIBLE);
		btnConnected.setVisibility(Button.VISIBLE);
		playActiveBtn.setVisibility(Button.VISIBLE);
		mProgress.setVisibility(ProgressBar.GONE);
	}

	/**
	 * The two request codes match the two startActivityForResult calls: device choice from the
	 * pair button, and Bluetooth enabling from onStart.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Game.REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Every connection made from this screen asks for a secure socket.
				connectDevice(data, true);
			}
			break;
		// On success a new service is stored in the shared field, replacing any earlier one; on
		// refusal an alert closes the app.
		case Game.REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK)
				Game.mBluetoothService = new BluetoothService(this, mHandler);
			else {
				// User did not enable Bluetooth or an error occurred
				alertMessage("Bluetooth notification", Html
						.fromHtml("Bluetooth must be enabled to use this app."
								+ "<br>App will be closed"),
						"OK, I will turn on the Bluetooth and open this app again.",
						new Runnable() {
							public void run() {
								// Closes the activity only after the user taps the alert's button.
								finish();
							}
						});
			}
			break;
		}
	}

	/**
	 * Establish connection with other divice
	 * 
	 * @param data
	 *            An {@link Intent} with
	 *            {@link DeviceListActivity#EXTRA_DEVICE_ADDRESS} extra.
	 * @param secure
	 *            Socket Security type - Secure (true) , Insecure (false)
	 */
	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = Game.mBluetoothAdapter
				.getRemoteDevice(address);
		// Attempt to connect to the device
		Game.mBluetoothService.connect(device, secure);
	}

}
