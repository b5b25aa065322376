package teldaLor.LegoNXTFaceTrackerFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.LegoSDK.Lego;
import core.LegoSDK.Trip;
import core.LegoSDK.TripDirection;
import core.common.CameraPreview;
import core.common.DrawingView;

public class Game extends Activity {

	private ImageView btnPairWithRobot;

	private RelativeLayout gameBoard;

	private ImageView btnConnected;

	private FrameLayout previewLayout;

	private CameraPreview mPreview;
 
	private Lego mNxt;

	private ProgressBar mProgress;
	private DrawingView mFaceAreaView;

	private ImageView btnHome;

	private Intent homeIntent;

	private static boolean lockMovement = false;

	private final int HowLongViberateInMilliSeconds = 300;

	// Message types sent from the BluetoothService Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothService Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	public static final int REQUEST_ENABLE_BT = 3;

	public static BluetoothAdapter mBluetoothAdapter = null;// local
															// bluetooth adapter
	public static BluetoothService mBluetoothService = null;// bluetooth
															// background worker

	private Camera mCamera;
 
	public static final int TAKE_PICTURE = 0x0004;

	private int orientation;

	// The Handler that gets information back from the BluetoothService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:
				// msg.arg1 holds the new state of the BluetoothService
				switch (msg.arg1) {
				// None and listening are both shown as disconnected; a lost link and a robot that
				// does not respond also show a dialog explaining why the link dropped.
				case BluetoothService.STATE_NONE:
				case BluetoothService.STATE_LISTEN:
					deviceIsDisconnected();
					break;
				case BluetoothService.STATE_CONNECTING:
					deviceIsConnecting();
					break;
				case BluetoothService.STATE_CONNECTED:
					deviceIsConnected();
					break;
				case BluetoothService.STATE_LOST:
					// disconnected while transmitting
					deviceIsDisconnected();
					notifyDisconnectWhileDriving();
					break;
				case BluetoothService.STATE_NOT_RESPONDING:
					// disconnected from a wrong device
					deviceIsDisconnected();
					notifyWrongDevice();
					break;
				}
				break;
			case MESSAGE_WRITE:
				break;
			case MESSAGE_READ:
				break;
			case MESSAGE_DEVICE_NAME:
				msg.getData().getString(DEVICE_NAME);
				break;
			case MESSAGE_TOAST:
				// The dialog has an empty red line, so only the toast text and the button appear.
				alertMessage("Bluetooth Notification", "",
						msg.getData().getString(TOAST), "OK, I will try again");
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initConstroles();

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	}

	private void initConstroles() {
		gameBoard = (RelativeLayout) this.findViewById(R.id.btnGamdBoard);
		previewLayout = (FrameLayout) this.findViewById(R.id.camera_preview);
		// view where a rectangle is drawn around the detected face
		mFaceAreaView = new DrawingView(this);

		mProgress = (ProgressBar) this.findViewById(R.id.progressBar);

		// initialize button to connect/disconnect from the robot
		btnPairWithRobot = (ImageView) this.findViewById(R.id.btnPairWithRobot);
		btnConnected = (ImageView) this.findViewById(R.id.btnConnected);
		final Intent serverIntent = new Intent(this, DeviceListActivity.class);
		btnPairWithRobot.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch the DeviceListActivity to see devices and do scan
				startActivityForResult(serverIntent,
						REQUEST_CONNECT_DEVICE_SECURE);
			}
		});

		// initialize home button
		homeIntent = new Intent(this, Home.class);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		btnHome = (ImageView) this.findViewById(R.id.home);
		btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goHome();
			}
		});
	}

	private void goHome() {
		startActivityIfNeeded(homeIntent, 0);
	}

	// A safe way to get an instance of the Camera object.
	public Camera getCameraInstance() {
		// Any camera this activity already holds is released first, because Camera.open fails
		// while it is held.
		if (mCamera != null) {
			releaseCamera();
		}

		Camera c = null;
		try {
			c = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT); // attempt to get
																// a Camera
																// instance
			this.setCameraDisplayOrientation(c);
		} catch (Exception e) {
			// Camera is not available (in use or does not exist)

			this.alertMessage(
					"Camera is unavailable",
					"",
					"Cannot access the camera! Please make sure all apps that use a camera are closed.",
					"OK, I will close all of them", new Runnable() {
						@Override
						public void run() {
							goHome();
						}
					});
		}
		// Callers must check for null; on failure the dialog sends the user home.
		return c; // returns null if camera is unavailable
	}

	private void setCameraDisplayOrientation(Camera c) {
		android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		int degrees = 0;

		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		orientation = this.getResources().getConfiguration().orientation;

		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}
		android.hardware.Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT,
				info);

		// Front camera is mirrored: add sensor and display rotation, then negate mod 360. Example:
		// sensor 270, display 90 gives 0, so the result is (360-0)%360 = 0; sensor 270, display 0
		// gives 270, then 90.
		int result = (info.orientation + degrees) % 360;
		// The outer % 360 keeps a zero sum at 0 instead of 360, since setDisplayOrientation
		// accepts only 0, 90, 180 or 270.
		result = (360 - result) % 360;
		c.setDisplayOrientation(result);
	}

	private void setupGame() {

		mNxt = new Lego(mBluetoothService);
	}

	@Override
	public void onStart() {
		super.onStart();
		// If BT is not on, request that it be enabled.
		// The service is then created in onActivityResult
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			// The service is static and reused across instances of this activity; it is created
			// only once while Bluetooth is on.
			if (mBluetoothService == null) {
				mBluetoothService = new BluetoothService(this, mHandler);
			}
		}

	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// Performing this check in onResume() covers the case in which BT was
		// not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mBluetoothService != null) {
			// A reused service still holds the handler of an earlier activity instance, so it is
			// pointed at this one before any state is read.
			mBluetoothService.changeHendler(mHandler);

			if (mBluetoothService.getState() == BluetoothService.STATE_CONNECTED) {
				deviceIsConnected();
			} else if (mBluetoothService.getState() == BluetoothService.STATE_NONE) {
				// Start the Bluetooth service
				mBluetoothService.start();
				// The service has only been started: no robot is connected yet.
				deviceIsDisconnected();
			}
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// stop the robot while the activity is not visible
		if (mNxt != null) {
			// The robot is stopped before the camera is released, so it does not keep driving on
			// the last command while hidden.
			mNxt.StopDriving();
		}
		// Releasing in onPause lets other apps use the camera; it is opened again when the device
		// is reported connected.
		releaseCamera(); // release the camera immediately on pause event
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void alertMessage(String title, String importantLine, String msg,
			String okBtnTxt, final Runnable runnable) {
		// No dialog is shown once the activity is finishing, since showing one then would fail.
		if (!this.isFinishing()) {
			TextView textView = new TextView(this);
			textView.setTextColor(Color.RED);
			textView.setText(importantLine);
			textView.setPadding(20, 0, 0, 0);
			textView.setTextSize(23);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(okBtnTxt,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (runnable != null) {
								runnable.run();
							}
						}

					});
			builder.setView(textView);
			AlertDialog dialog = builder.create();
			// Not cancelable: the user must press the button, which runs the optional runnable.
			dialog.setCancelable(false);
			dialog.setOwnerActivity(this);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			dialog.show();
			((Vibrator) getSystemService(Context.VIBRATOR_SERVICE))
					.vibrate(HowLongViberateInMilliSeconds);
		}
	}

	private void alertMessage(String title, String importantLine, String msg,
			String okBtnTxt) {
		this.alertMessage(title, importantLine, msg, okBtnTxt, null);
	}

	public void notifyDisconnectWhileDriving() {
		if (btnPairWithRobot != null) {
			this.alertMessage("Connection to a robot is lost!",
					"Turn the robot OFF!",
					"The robot is out of control.\nIt might be driving.",
					"OK, got it!");
		}

	}

	public void notifyWrongDevice() {
		if (btnPairWithRobot != null) {
			this.alertMessage("The robot is not responding!", "",
					"Make sure you are connected to the right device.",
					"OK, got it!!");
		}

	}

	public void deviceIsDisconnected() {
		if (btnPairWithRobot != null) {
			btnPairWithRobot.setVisibility(View.VISIBLE);
			btnConnected.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			gameBoard.setVisibility(View.GONE);
		}

	}

	public void deviceIsConnecting() {
		if (btnPairWithRobot != null) {
			mProgress.setVisibility(View.VISIBLE);
			btnPairWithRobot.setVisibility(View.GONE);
		}

	}

	public void deviceIsConnected() {
		if (btnPairWithRobot != null) {
			// Created on the calling thread, so it must be called from the UI thread for the
			// posted camera and view work to run there.
			final Handler mainThreadHandler = new Handler();

			Thread setupRobotThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// all robot setup stuff
					setupGame();
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							// all things that must happen in UI thread
							mCamera = getCameraInstance();
							// If the camera cannot be opened, the progress bar stays visible and
							// the board is not shown.
							if (mCamera != null) {
								mProgress.setVisibility(View.GONE);
								btnConnected.setVisibility(View.VISIBLE);
								setupGameBoard();
							}
						}
					});
				}
			});
			setupRobotThread.start();
		}

	}

	private void openCamera() {
		Camera.Parameters params = mCamera.getParameters();
		mCamera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
			@Override
			public void onFaceDetection(Camera.Face[] faces, Camera camera) {
				handleFaces(faces);
			}
		});
		// The preview, and with it the face callbacks that rely on mPreview, is set up only when
		// the device can detect at least one face.
		if (params.getMaxNumDetectedFaces() > 0) {
			// Create our Preview view and set it as the content of our
			// activity.
			mPreview = new CameraPreview(this, mCamera);
			previewLayout.removeAllViews();
			previewLayout.addView(mPreview);

		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// Face detection and preview are stopped before release; the preview view is also
			// dropped so it no longer refers to a released camera.
			mCamera.stopFaceDetection();
			mCamera.stopPreview();
			mCamera.release(); // release the camera for other applications
			mCamera = null;
			mPreview = null;
			previewLayout.removeAllViews();
		}
	}

	private void setupGameBoard() {
		gameBoard.setVisibility(View.VISIBLE);
		// The overlay is raised first, and the buttons and title after it, so they stay above the
		// face rectangle.
		gameBoard.bringToFront();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		gameBoard.removeAllViews();
		// Old children are removed first so that repeated connects do not add mFaceAreaView twice.
		gameBoard.addView(mFaceAreaView, params);

		btnHome.bringToFront();
		btnPairWithRobot.bringToFront();
		btnConnected.bringToFront();
		ImageView title = (ImageView) findViewById(R.id.title);
		title.bringToFront();

		this.openCamera();
	}

	private void DriveToCenter(TripDirection tripDirection) {
		// While lockMovement is set, only a Backward trip gets through; any trip that does pass
		// clears the lock.
		if (lockMovement && tripDirection != TripDirection.Backward) {
			return;
		}
		lockMovement = false;
		mNxt.Drive(new Trip(tripDirection));

	}

	private void handleFaces(Camera.Face[] faces) {
		// With no face the robot is sent DontMove, so it stops instead of keeping the last
		// command.
		if (faces.length == 0) {
			mFaceAreaView.setVisible(false);
			mFaceAreaView.invalidate();
			DriveToCenter(TripDirection.DontMove);

		} else { // draw rectangle around face

			// Only the first detected face is tracked; any others are ignored.
			Rect faceRectBeforeConversion = faces[0].rect;
			Rect faceRect;

			// mPreview is set in openCamera only when the camera reports face detection support,
			// and this listener is registered in the same method.
			int viewWidth = mPreview.getWidth();
			int viewHeight = mPreview.getHeight();
			int viewCenterY = viewHeight / 2;
			int viewCenterX = viewWidth / 2;

			faceRect = GetViewRectFromFaceRect(faceRectBeforeConversion,
					viewWidth, viewHeight);
			int faceRectHeightOrg = faceRect.height();
			int centerYOfFaceArea = faceRect.centerY();
			int centerXOfFaceArea = faceRect.centerX();
			int faceRectWidthOrg = faceRect.width();
			int faceRectWidth, faceRectHeight;
			if (faceRectWidthOrg < 0) {
				faceRectWidth = faceRectWidthOrg * -1;
			} else {
				faceRectWidth = faceRectWidthOrg;
			}
			if (faceRectHeightOrg < 0) {
				faceRectHeight = faceRectHeightOrg * -1;
			} else {
				faceRectHeight = faceRectHeightOrg;
			}
			TripDirection tripDirection = TripDirection.DontMove;

			if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Face size is checked before position, so distance is corrected first and the
				// robot spins only once the face is between 20% and 25% of the view width.
				if (faceRectWidth > viewWidth * 0.25) {
					tripDirection = TripDirection.Backward;

				} else if (faceRectWidth < viewWidth * 0.20) {
					tripDirection = TripDirection.Forward;
				}

				else if (centerXOfFaceArea > viewCenterX * 1.1) {
					tripDirection = TripDirection.SpinCounterClockWise;

				}

				else if (centerXOfFaceArea < viewCenterX * 0.9) {
					tripDirection = TripDirection.SpinClockWise;

				}

			} else {

				// In landscape the face size and position are measured along the view height,
				// matching the axis mapping in GetViewRectFromFaceRect.
				if (faceRectHeight > viewHeight * 0.25) {
					tripDirection = TripDirection.Backward;

				} else if (faceRectHeight < viewHeight * 0.20) {
					tripDirection = TripDirection.Forward;
				}

				else if (centerYOfFaceArea > viewCenterY * 1.1) {
					tripDirection = TripDirection.SpinClockWise;

				}

				else if (centerYOfFaceArea < viewCenterY * 0.9) {
					tripDirection = TripDirection.SpinCounterClockWise;

				}
			}

			DriveToCenter(tripDirection);
			mFaceAreaView.setVisible(true);
			mFaceAreaView.drawingRect = faceRect;
			mFaceAreaView.invalidate();
		}
	}

	// Maps a face rectangle from camera coordinates (-1000..1000) to view
	// coordinates
	private Rect GetViewRectFromFaceRect(Rect faceRectBeforeConversion,
			int width, int height) {
		Rect faceRect = new Rect();
		int left, top, right, bottom;

		if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait maps camera x (-1000..1000) onto view height and camera y onto view width,
			// inverted. Example: left -1000 on a 1920 high view gives (1000+1000)*1920/2000 =
			// 1920.
			left = (-faceRectBeforeConversion.left + 1000) * height / 2000;
			top = (-faceRectBeforeConversion.top + 1000) * width / 2000;
			right = (-faceRectBeforeConversion.right + 1000) * height / 2000;
			bottom = (-faceRectBeforeConversion.bottom + 1000) * width / 2000;
			// Axes are swapped, so the rectangle can come out with left > right or top > bottom;
			// handleFaces takes the absolute width and height for that reason.
			faceRect.set(top, right, bottom, left);
		}

		else {
			left = (-faceRectBeforeConversion.left + 1000) * width / 2000;
			// In landscape only x is inverted (mirror of the front camera); y keeps its direction.
			top = (faceRectBeforeConversion.top + 1000) * height / 2000;
			right = (-faceRectBeforeConversion.right + 1000) * width / 2000;
			bottom = (faceRectBeforeConversion.bottom + 1000) * height / 2000;
			faceRect.set(left, top, right, bottom);

		}

		return faceRect;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE_SECURE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				connectDevice(data, true);
			}
			break;
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so create the Bluetooth service
				mBluetoothService = new BluetoothService(this, mHandler);
			} else {
				// User did not enable Bluetooth or an error occurred
				alertMessage("Bluetooth notification", "",
						"Bluetooth must be enabled to use this app.",
						"OK, I will turn on the Bluetooth and open this app again.", new Runnable() {
							@Override
							public void run() {
								finish();
							}
						});
			}

		}
	}

	private void connectDevice(Intent data, boolean secure) {
		// Get the device MAC address
		String address = data.getExtras().getString(
				DeviceListActivity.EXTRA_DEVICE_ADDRESS);
		// Get the BluetoothDevice object
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Attempt to connect to the device
		mBluetoothService.connect(device, secure);
	}

}
