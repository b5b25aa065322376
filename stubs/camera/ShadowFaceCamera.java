/*
 * Stand-in for the phone's front camera, which is a device that Robolectric does not have: a
 * Robolectric shadow of android.hardware.Camera. Robolectric's own ShadowCamera does the preview;
 * this one adds what it lacks: a camera that was never registered (ShadowCamera.addCameraInfo)
 * cannot be opened, the camera reports hardware face detection, and the faces that a test or the
 * start run gives to detectFaces reach the FaceDetectionListener the app registered, while face
 * detection runs. Registered for every test in robolectric.properties.
 */
package camera;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowFaceCamera extends ShadowCamera {

	private static ShadowFaceCamera detecting;

	@RealObject private Camera camera;
	private Camera.FaceDetectionListener listener;

	@Implementation
	protected static Camera open(int cameraId) {
		try {
			getCameraInfo(cameraId, new Camera.CameraInfo());
		} catch (NullPointerException e) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		// Always 3 in this stub. A real camera reports its own limit, and 0 without hardware face
		// detection.
		parameters.set("max-num-detected-faces-hw", 3);
		return parameters;
	}

	@Implementation
	protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
		this.listener = listener;
	}

	@Implementation
	protected void startFaceDetection() {
		if (detecting == this) {
			throw new RuntimeException("Face detection is already running");
		}
		detecting = this;
	}

	@Implementation
	protected void stopFaceDetection() {
		if (detecting == this) {
			detecting = null;
		}
	}

	@Implementation
	protected void release() {
		stopFaceDetection();
		super.release();
	}

	/** The camera sees these faces: hands them to the listener while detection runs. */
	public static boolean detectFaces(Camera.Face... faces) {
		ShadowFaceCamera shadow = detecting;
		if (shadow == null || shadow.listener == null) {
			return false;
		}
		shadow.listener.onFaceDetection(faces, shadow.camera);
		return true;
	}
}
