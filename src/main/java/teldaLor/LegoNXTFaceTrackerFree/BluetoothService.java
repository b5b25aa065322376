/*
 * Owns the Bluetooth link to the robot as a small state machine guarded by the object's lock.
 * connect() starts a ConnectThread, and when it succeeds the socket passes to a ConnectedThread
 * that reads until the stream fails. At most one thread of each kind is current. cancelThreads
 * closes their sockets, and each callback first checks that its thread is still the current one,
 * so a cancelled thread's late success or failure is ignored. Reads, writes, the device name and a
 * failure toast go to the handler under Game's other message codes.
 */
package teldaLor.LegoNXTFaceTrackerFree;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * Keeps the RFCOMM link to the NXT brick: connects on its own thread, reads what the robot sends
 * on another, and reports every state change to the current handler (what 1, state in arg1).
 */
public class BluetoothService {

	// The serial-port profile that the NXT brick speaks
	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States: none, listening, connecting, connected, link lost, robot not responding
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_LOST = 4;
	public static final int STATE_NOT_RESPONDING = 5;

	/** Reset to 0 whenever the robot sends anything; Communication counts it up. */
	public volatile int keepAliveCounter = 0;

	private final BluetoothAdapter mAdapter;
	/**
	 * Volatile because the worker threads post through it while changeHendler may swap it from
	 * another thread.
	 */
	private volatile Handler mHandler;
	/**
	 * Read and written only under this object's lock, which write() also takes before checking it.
	 */
	private int mState = STATE_NONE;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Context context, Handler handler) {
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = handler;
	}

	/**
	 * Later messages, including those from threads already running, go to the new handler.
	 */
	public synchronized void changeHendler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Every caller holds the lock, so the posted states arrive in the order they were set.
	 */
	private synchronized void setState(int state) {
		mState = state;
		mHandler.obtainMessage(Game.MESSAGE_STATE_CHANGE, state, -1)
				.sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Not synchronized itself; every caller holds the lock. Closing a socket makes a blocked
	 * connect or read throw, and that thread's callback then finds it is no longer current.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	public synchronized void start() {
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(STATE_NONE);
	}

	/**
	 * The state is set after the thread starts, yet a fast failure still posts after it.
	 * connectionFailed needs the lock this method holds, so CONNECTING always precedes LISTEN.
	 */
	public synchronized void connect(BluetoothDevice device, boolean secure) {
		cancelThreads();
		mConnectThread = new ConnectThread(device, secure);
		mConnectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(ConnectThread connectThread,
			BluetoothSocket socket, BluetoothDevice device) throws IOException {
		if (mConnectThread != connectThread)
			return; // cancelled meanwhile
		// If getting the streams throws, the IOException reaches ConnectThread.run before
		// mConnectThread is cleared. connectionFailed therefore still sees that thread as current
		// and reports the failure.
		mConnectedThread = new ConnectedThread(socket);
		mConnectThread = null;
		mConnectedThread.start();

		// The device name is posted before CONNECTED, and both go through the same handler, so the
		// name is delivered before the state.
		Message msg = mHandler.obtainMessage(Game.MESSAGE_DEVICE_NAME);
		Bundle bundle = new Bundle();
		bundle.putString(Game.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(STATE_CONNECTED);
	}

	private synchronized void connectionFailed(ConnectThread connectThread) {
		if (mConnectThread != connectThread)
			return;
		mConnectThread = null;
		Message msg = mHandler.obtainMessage(Game.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Game.TOAST,
				"Unable to connect to the robot.<br>Make sure it is turned on and in range.");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		// A failed attempt goes back to LISTEN, not NONE, leaving the service ready for another
		// connect().
		setState(STATE_LISTEN);
	}

	private synchronized void connectionLost(ConnectedThread connectedThread) {
		if (mConnectedThread != connectedThread)
			return; // stopped on purpose
		mConnectedThread = null;
		setState(STATE_LOST);
	}

	/**
	 * Writes are dropped without notice unless the state is CONNECTED. The thread is taken under
	 * the lock but written to outside it, so a slow socket write does not block state changes.
	 */
	public void write(byte[] out) {
		ConnectedThread r;
		synchronized (this) {
			if (mState != STATE_CONNECTED)
				return;
			r = mConnectedThread;
		}
		r.write(out);
	}

	/**
	 * Both notify methods keep the connected thread and its socket; only the reported state
	 * changes (4 here, 5 in notifyTurnedOff).
	 */
	public synchronized void notifyNoResponse() {
		setState(STATE_LOST);
	}

	public synchronized void notifyTurnedOff() {
		setState(STATE_NOT_RESPONDING);
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private final boolean mSecure;
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
		}

		@Override
		public void run() {
			// Discovery is cancelled first, since a running scan competes with the connection
			// attempt.
			mAdapter.cancelDiscovery();
			try {
				// The secure flag picks an authenticated RFCOMM socket or one created without
				// authentication.
				mSocket = mSecure ? mDevice
						.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
						: mDevice
								.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				mSocket.connect();
				connected(this, mSocket, mDevice);
			} catch (IOException e) {
				// The socket is closed before reporting, so a failed attempt leaves nothing open.
				cancel();
				connectionFailed(this);
			}
		}

		/**
		 * May run on another thread while run() is still connecting. mSocket is volatile, so a
		 * socket that is already created is seen and closed, which aborts the connect.
		 */
		void cancel() {
			try {
				if (mSocket != null)
					mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mInStream;
		private final OutputStream mOutStream;

		ConnectedThread(BluetoothSocket socket) throws IOException {
			mSocket = socket;
			mInStream = socket.getInputStream();
			mOutStream = socket.getOutputStream();
		}

		@Override
		public void run() {
			// One buffer is reused for every read, and the clone gives the handler its own copy
			// with the valid count in arg1. A 5-byte read posts arg1 = 5 and a 1024-byte array
			// whose first 5 bytes matter.
			byte[] buffer = new byte[1024];
			while (true) {
				try {
					int bytes = mInStream.read(buffer);
					// -1 means the stream ended; raising it as an IOException ends the loop
					// through connectionLost.
					if (bytes < 0)
						throw new IOException("end of stream");
					// Any data at all counts as a sign the robot is alive, whatever it holds.
					keepAliveCounter = 0;
					mHandler.obtainMessage(Game.MESSAGE_READ, bytes, -1,
							buffer.clone()).sendToTarget();
				} catch (IOException e) {
					connectionLost(this);
					return;
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				// The posted array is the caller's own, not a copy.
				mHandler.obtainMessage(Game.MESSAGE_WRITE, -1, -1, buffer)
						.sendToTarget();
			} catch (IOException e) {
				// A failed write ends the link like a failed read. A later call from the reading
				// loop is ignored because mConnectedThread no longer points at this thread.
				connectionLost(this);
			}
		}

		void cancel() {
			interrupt(); // a read blocked on the stream ends too
			try {
				mSocket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
