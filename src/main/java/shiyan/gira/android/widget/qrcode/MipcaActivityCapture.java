/*
 * Scans a QR code with the camera and acts on its text. onResume opens the camera and registers
 * previewCallback; the preview starts in openCamera or surfaceCreated, whichever finds both the
 * camera and the surface ready. Each accepted frame is decoded on a new thread whose result
 * reaches the UI thread through mHandler. The decoding and found flags, read in the callback and
 * set in the handler, keep one decode at a time and stop scanning after the first hit. onPause
 * releases the camera.
 */
package shiyan.gira.android.widget.qrcode;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import shiyan.gira.android.R;
import shiyan.gira.android.ui.BaseActivity;
import shiyan.gira.android.ui.UIHelper;

/**
 * 扫一扫: shows the camera preview and decodes its frames (NV21, as the camera delivers them) for a
 * QR code, one frame at a time off the UI thread. A URL found goes to UIHelper.showUrlOpenConfirm;
 * other text is shown in a dialog.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by the SurfaceHolder callbacks; when it is false, openCamera leaves starting the preview
	 * to surfaceCreated.
	 */
	private boolean hasSurface = false;
	/** A frame is being decoded: later frames are skipped until it is done. */
	private boolean decoding = false;
	/**
	 * Set by the first decoded text and never cleared, so after a hit no frame is decoded again
	 * for the life of this activity.
	 */
	private boolean found = false;
	private Handler mHandler;

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {
			// Frames arriving while a decode runs, or after a hit, are dropped, not queued.
			if (decoding || found || data == null || cam == null)
				return;
			// The preview size is read for each frame, so width and height describe the buffer
			// just delivered.
			Camera.Size size = cam.getParameters().getPreviewSize();
			if (size == null)
				return;
			// Set before the thread starts and cleared only in mHandler, so at most one decode
			// thread runs at a time.
			decoding = true;
			final byte[] frame = data;
			final int width = size.width;
			final int height = size.height;
			new Thread() {
				public void run() {
					// decode returns null when no code is found. The message still goes out, so
					// the handler clears decoding and a later frame is tried.
					Message msg = mHandler.obtainMessage(1, decode(frame, width, height));
					mHandler.sendMessage(msg);
				}
			}.start();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.tvTitle)).setText("扫一扫");
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared for every message, hit or miss, which lets previewCallback accept frames
				// again.
				decoding = false;
				if (msg.what == 1 && msg.obj != null && !found) {
					found = true;
					handleDecode((String) msg.obj);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			// Camera.open() opens the first back-facing camera; it may throw or return null, and
			// both cases end in a toast with no preview.
			camera = Camera.open();
		} catch (Exception e) {
			camera = null;
		}
		if (camera == null) {
			UIHelper.ToastMessage(this, "无法打开摄像头");
			return;
		}
		// Turns only the on-screen preview by 90 degrees; the frame data keep the sensor's
		// orientation.
		camera.setDisplayOrientation(90);
		// Continuous autofocus is set only where the camera lists it. Any failure here is ignored
		// and the camera keeps its default focus.
		try {
			Camera.Parameters params = camera.getParameters();
			List<String> focusModes = params.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(params);
			}
		} catch (Exception e) {
		}
		camera.setPreviewCallback(previewCallback);
		if (hasSurface)
			startPreview();
	}

	private void startPreview() {
		try {
			// setPreviewDisplay needs a created surface, which is why both callers check
			// hasSurface or the camera first.
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (Exception e) {
			UIHelper.ToastMessage(this, "无法打开摄像头");
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed before stopPreview and release, so no frame reaches
			// previewCallback from a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Decodes one preview frame (luminance first, as in NV21) of the given size. Returns the text of
	 * the code found, or null.
	 */
	private String decode(byte[] data, int width, int height) {
		try {
			// The whole frame is used: crop origin 0,0, full width and height, not mirrored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
					width, height, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			// The hints limit the reader to QR codes and decode byte content as UTF-8. Any ZXing
			// exception, including when the frame holds no code, makes decode return null.
			hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
			hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
			Result result = new MultiFormatReader().decode(bitmap, hints);
			return result.getText();
		} catch (Exception e) {
			return null;
		}
	}

	/** Hands the decoded text on: a URL to the open confirmation, anything else to a dialog. */
	private void handleDecode(String text) {
		// The scheme check ignores case and surrounding whitespace, so an upper-case or space-led
		// URL still counts and is passed on trimmed; the dialog shows other text untrimmed.
		String lower = text.trim().toLowerCase();
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			UIHelper.showUrlOpenConfirm(this, text.trim());
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("扫描结果");
		builder.setMessage(text);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		// The dialog cannot be cancelled, so 确定 is the only way out, and it also closes this
		// screen.
		builder.setCancelable(false);
		builder.create().show();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Only the flag changes here; the camera itself is released in onPause.
		hasSurface = false;
	}
}
