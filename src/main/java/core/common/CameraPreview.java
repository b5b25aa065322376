package core.common;

import java.io.IOException;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's preview on its surface and starts face detection once the preview runs.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "CameraPreview";
	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// surfaceChanged can arrive before there is a surface, and then there is nothing to
		// restart.
		if (holder.getSurface() == null) {
			return;
		}
		// A running preview and its face detection stop before the surface is taken again
		try {
			mCamera.stopFaceDetection();
			mCamera.stopPreview();
		} catch (RuntimeException e) {
			// the preview was not running
		}
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Game releases the camera
	}

	/**
	 * Face detection can only start on a running preview, hence this order. Any failure here is
	 * only logged.
	 */
	private void startPreview(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
			mCamera.startFaceDetection();
		} catch (IOException | RuntimeException e) {
			Log.d(TAG, "Error starting camera preview: " + e.getMessage());
		}
	}
}
