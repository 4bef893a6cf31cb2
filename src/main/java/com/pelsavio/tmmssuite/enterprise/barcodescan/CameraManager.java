/*
 * Drives the device camera for barcode scanning: it opens a back-facing camera (or camera 0),
 * picks a preview size, keeps auto-focus cycling and hands preview frames to decoding threads.
 * Callers open the driver with a surface, start the preview, then stop the preview and close the
 * driver. The driver, preview, focus and framing methods are synchronized on the instance, and the
 * auto-focus task locks the same monitor. startPreview requests one focus and one frame. Each
 * focus callback schedules another focus two seconds later while focusing is pending, and each
 * delivered frame starts a DecodeThread. The framing rectangle, in screen and preview coordinates,
 * is computed lazily and cached until closeDriver.
 */
package com.pelsavio.tmmssuite.enterprise.barcodescan;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager implements Camera.AutoFocusCallback, Camera.PreviewCallback {
	private static final String LOG_TAG = LogTagUtil.getLogTag(CameraManager.class);

	private final Context context;
	private AutoFocusTask autoFocusTask;
	private Camera camera;
	/**
	 * Framing rectangle in screen coordinates, cached by getFramingRect and cleared by
	 * closeDriver.
	 */
	private Rect framingRect;
	/**
	 * The same rectangle scaled to preview-frame coordinates; closeDriver also clears it.
	 */
	private Rect framingRectInPreview;
	private Point screenResolution;
	/**
	 * Preview size chosen by findBestPreviewSize, set once when initialized first becomes true.
	 */
	private Point cameraResolution;
	private boolean autoFocusSupported = false;
	/**
	 * True while a focus cycle runs. onAutoFocus and AutoFocusTask continue the cycle only while
	 * it is set, and cancelAutoFocus clears it.
	 */
	private boolean autoFocusPending = false;
	private boolean previewing = false;
	/**
	 * Makes initFromCameraParameters run only on the first open that gets this far; closeDriver
	 * does not reset it.
	 */
	private boolean initialized = false;

	public CameraManager(Context context) {
		this.context = context;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (autoFocusPending) {
			autoFocusTask = new AutoFocusTask();
			autoFocusTask.execute();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		DecodeThread decodeThread = new DecodeThread(context, this, data);
		decodeThread.start();
	}

	/**
	 * open camera.
	 */
	public synchronized void openDriver(SurfaceHolder holder) {
		// open camera
		try {
			// On API 9 and later the cameras are enumerated and the first back-facing index is
			// opened, or index 0 when none faces back. Older versions open the default camera.
			if (Build.VERSION.SDK_INT >= 9) {
				int numCameras = 0;
				numCameras = Camera.getNumberOfCameras();
				if (numCameras == 0) {
					Log.w(LOG_TAG, "No cameras!");
					return;
				}
				
				int index = 0;
				while (index < numCameras) {
                    android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();
                    android.hardware.Camera.getCameraInfo(index, cameraInfo);
                    if (cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                        break;
                    }
                    index++;
				}
				
				if (index < numCameras) {
					Log.i(LOG_TAG, "Opening camera #" + index);
					camera = Camera.open(index);
				} else {
					Log.i(LOG_TAG, "No camera facing back; returning camera #0");
					camera = Camera.open(0);
				}
				
				if (camera == null) {
					Log.e(LOG_TAG, "Open camera failed: camera is null");
					return;
				}
			} else {
				camera = Camera.open();
				Log.d(LOG_TAG, "Open camera successfully");
				if (camera == null) {
					Log.e(LOG_TAG, "Open camera failed: camera is null");
					return;
				}
			}
			
			camera.setPreviewDisplay(holder);

		} catch (Exception e) {
			// Any exception while opening the camera or attaching the surface is logged and ends
			// the method before any configuration.
			Log.e(LOG_TAG, "Open camera failed:" + e.getMessage());
			return;
		}

		if (!initialized) {
			initialized = true;
			initFromCameraParameters();
		}

		// The current parameters are saved in flattened form so they can be restored if the
		// desired settings are rejected. The retry passes safeMode true, which only changes the
		// logging. A second rejection leaves the camera unconfigured.
		Camera.Parameters parameters = camera.getParameters();
		String parametersFlattened = parameters == null ? null : parameters.flatten();
		try {
			setDesiredParameters(false);
		} catch (RuntimeException re) {
			// Reset:
			if (parametersFlattened != null) {
				parameters = camera.getParameters();
				parameters.unflatten(parametersFlattened);
				try {
					camera.setParameters(parameters);
					setDesiredParameters(true);
				} catch (RuntimeException re2) {
					Log.w(LOG_TAG, "Camera rejected even safe-mode parameters! No configuration");
				}
			}
		}
	}

	/**
	 * close camera.
	 */
	public synchronized void closeDriver() {
		// Clearing the cached rectangles makes them be recomputed after the next open;
		// screenResolution and cameraResolution are kept.
		if (camera != null) {
			camera.release();
			camera = null;
			framingRect = null;
			framingRectInPreview = null;
		}
		Log.d(LOG_TAG, "Close camera successfully");
	}

	/**
	 * start camera preview.
	 */
	public synchronized void startPreview() {
		if (camera != null) {
			try {
				// A call made while already previewing skips startPreview but still requests focus
				// and a frame again.
				if (!previewing) {
					camera.startPreview();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to start preview", e);
				return;
			}
			previewing = true;
			if (isAutoFocusSupported()) {
				requestAutoFocus();
			}
			requestPreviewFrame();
		} else {
			Log.w(LOG_TAG, "Please open camer before start preview");
		}
	}

	 /**
     * stop camera preview.
     */
	public synchronized void stopPreview() {
		if (camera != null) {
			cancelAutoFocus();
			camera.stopPreview();
		}
		previewing = false;
	}

	/**
	 * Whether the camera's focus mode supports auto-focus.
	 */
	public synchronized boolean isAutoFocusSupported() {
		// False until setDesiredParameters has run at least once.
		return autoFocusSupported;
	}

	/**
	 * Asks the camera hardware to perform an autofocus.
	 */
	public synchronized void requestAutoFocus() {
		try {
			// Does nothing unless previewing with an open camera. The pending flag is set only
			// after autoFocus is accepted, so a thrown RuntimeException leaves it unchanged.
			if (previewing && camera != null) {
				camera.autoFocus(this);
				autoFocusPending = true;
			}
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
	}

	/**
	 * cancel auto-focus.
	 */
	public synchronized void cancelAutoFocus() {
		try {
			// Besides the hardware cancel, any delayed focus task is cancelled and the pending
			// flag is cleared, which ends the focus cycle even if a callback is still on its way.
			camera.cancelAutoFocus();
		} catch (RuntimeException re) {
			Log.e(LOG_TAG, "Failed to calcel autofocus", re);
		}
		if (autoFocusTask != null) {
			autoFocusTask.cancel(true);
			autoFocusTask = null;
		}
		autoFocusPending = false;
	}

	/**
	 * Asks the camera hardware to send the next frame.
	 */
	public synchronized void requestPreviewFrame() {
		if (camera != null) {
			if (previewing) {
				// Exactly one next frame reaches onPreviewFrame; getting another frame needs
				// another call.
				camera.setOneShotPreviewCallback(this);
			}
		}
	}

	/**
	 * Calculates the framing rect which the UI should draw to show the user
	 * where to place the barcode.
	 */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			if (camera == null) {
			    return null;
			}
			
			if(screenResolution==null){
			    return null;
			}
			
			// Three quarters of the landscape screen, clamped to 240–600 wide and 240–400 high,
			// then centred. For a 1280x720 screen: 960 clamps to 600 and 540 clamps to 400. The
			// offsets are (1280-600)/2=340 and (720-400)/2=160, giving Rect(340,160,940,560).
			int width = screenResolution.x * 3 / 4;
			if (width < 240) {
				width = 240;
			} else if (width > 600) {
				width = 600;
			}
			int height = screenResolution.y * 3 / 4;
			if (height < 240) {
				height = 240;
			} else if (height > 400) {
				height = 400;
			}
			
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
			Log.d(LOG_TAG, "Calculated framing rect: " + framingRect);
		}
		return framingRect;
	}

	/**
	 * Converts barcode rect on screen to rect on camera to set decode area.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (framingRectInPreview == null) {
			Rect framingRect = getFramingRect();
			if (framingRect == null) {
				return null;
			}
			
			Rect rect = new Rect(framingRect);
			if (cameraResolution == null || screenResolution == null) {
				return null;
			}
			
			// Each edge is scaled by preview size over screen size using integer division.
			// Example: rect (340,160,940,560) on a 1280x720 screen with a 640x480 preview. Left
			// 340*640/1280=170, right 470, top 160*480/720=106, bottom 560*480/720=373.
			rect.left = rect.left * cameraResolution.x / screenResolution.x;
			rect.right = rect.right * cameraResolution.x / screenResolution.x;
			rect.top = rect.top * cameraResolution.y / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.y / screenResolution.y;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}

	/**
	 * A factory method to build the appropriate LuminanceSource object based on
	 * the format of the preview buffers, as described by Camera.Parameters.
	 * @param data A preview frame.
	 * @return A PlanarYUVLuminanceSource instance.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data) {
		// Returns null when no preview rect is available. Otherwise the frame is cropped to that
		// rect, with the buffer treated as cameraResolution-sized YUV and not reversed
		// horizontally.
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return null;
		}
		
		// Go ahead and assume it's YUV rather than die.
		return new PlanarYUVLuminanceSource(data, cameraResolution.x, cameraResolution.y, rect.left, rect.top, rect.width(), rect.height(),
				false);
	}

	/**
	 * init some parameters with none-safe-mode.
	 */
	private void initFromCameraParameters() {
		Camera.Parameters parameters = camera.getParameters();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		// We're landscape-only, and have apparently seen issues with display
														// thinking it's portrait
														// when waking from
														// sleep. If it's not
														// landscape, assume it's
														// mistaken and reverse
														// them:
		if (width < height) {
			Log.i(LOG_TAG, "Display reports portrait orientation; assuming this is incorrect");
			int temp = width;
			width = height;
			height = temp;
		}
		// Always stored with width at least height, so framing and preview sizing work in
		// landscape terms.
		screenResolution = new Point(width, height);
		Log.i(LOG_TAG, "Screen resolution: " + screenResolution);
		cameraResolution = findBestPreviewSize(parameters, screenResolution);
		Log.i(LOG_TAG, "Camera resolution: " + cameraResolution);
	}

	private void setDesiredParameters(boolean safeMode) {
		Camera.Parameters parameters = camera.getParameters();

		if (parameters == null) {
			Log.w(LOG_TAG, "Device error: no camera parameters are available. Proceeding without configuration.");
			return;
		}
		Log.i(LOG_TAG, "Initial camera parameters: " + parameters.flatten());
		if (safeMode) {
			Log.w(LOG_TAG, "In camera config safe mode -- most settings will not be honored");
		}
		
		String focusMode = parameters.getFocusMode();
		// Auto-focus counts as supported only when the current mode is auto or macro, and either
		// one is set to auto. Any other mode keeps startPreview from starting the focus cycle.
		autoFocusSupported = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
		if (isAutoFocusSupported()) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		
		// Uses cameraResolution, which initFromCameraParameters sets on the first open before this
		// method is reached.
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		camera.setParameters(parameters);
	}

	/**
	 * Select the best preview size.
	 */
	private Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {
		List<Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
		Point bestSize;
		if (rawSupportedSizes != null) {
			List<Size> supportedPreviewSizes = new ArrayList<Size>(rawSupportedSizes);
			// Sort by size, descending
			
			Collections.sort(supportedPreviewSizes, new Comparator<Size>() {
				@Override
                public int compare(Size a, Size b) {
					int aPixels = a.height * a.width;
					int bPixels = b.height * b.width;
					if (bPixels < aPixels) {
						return -1;
					}
					if (bPixels > aPixels) {
						return 1;
					}
					return 0;
				}
			});

			if (Log.isLoggable(LOG_TAG, Log.INFO)) {
				StringBuilder previewSizesString = new StringBuilder();
				for (Size size : supportedPreviewSizes) {
					previewSizesString.append(size.width).append('x').append(size.height).append(' ');
				}
				Log.i(LOG_TAG, "Supported preview sizes: " + previewSizesString);
			}

			float screenAspectRatio = (float) screenResolution.x / screenResolution.y;

			float bestAspectDifference = Float.POSITIVE_INFINITY;
			bestSize = null;
			for (Size supportedPreviewSize : supportedPreviewSizes) {
				int realWidth = supportedPreviewSize.width;
				int realHeight = supportedPreviewSize.height;
				int pixels = realWidth * realHeight;
				// Sizes under 150400 or over 921600 pixels are skipped. 1280x720 is exactly
				// 921600, so it is the largest size kept.
				if (pixels < 150400 || pixels > 921600) {
					continue;
				}
				
				// Portrait candidates are flipped only for comparison. A 720x1280 size therefore
				// matches a 1280x720 screen exactly and is returned as 720x1280.
				boolean isCandidatePortrait = realWidth < realHeight;
				int maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
				int maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
				if (maybeFlippedWidth == screenResolution.x && maybeFlippedHeight == screenResolution.y) {
					Point exactPoint = new Point(realWidth, realHeight);
					Log.i(LOG_TAG, "Found preview size exactly matching screen size: " + exactPoint);
					return exactPoint;
				}
				float aspectRatio = (float) maybeFlippedWidth / (float) maybeFlippedHeight;
				float difference = Math.abs(aspectRatio - screenAspectRatio);
				// A strict less-than keeps the first of equally close sizes, and the list is
				// sorted largest first, so ties go to the larger size. On a 1280x720 screen (ratio
				// 1.778), 960x540 wins over 640x480 (1.333).
				if (difference < bestAspectDifference) {
					bestSize = new Point(realWidth, realHeight);
					bestAspectDifference = difference;
				}
			}
			
			// Every size was filtered out, so the camera's current preview size is used.
			if (bestSize == null) {
				Camera.Size defaultSize = parameters.getPreviewSize();
				bestSize = new Point(defaultSize.width, defaultSize.height);
				Log.i(LOG_TAG, "No suitable preview sizes, using default: " + bestSize);
			}
			Log.i(LOG_TAG, "Found best approximate preview size: " + bestSize);
		} else {
			Log.w(LOG_TAG, "Device returned no supported preview sizes; using default");
			Camera.Size defaultSize = parameters.getPreviewSize();
			bestSize = new Point(defaultSize.width, defaultSize.height);
		}
		
		return bestSize;
	}

	// task for autofocus
	private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
		@Override
        protected Object doInBackground(Object... voids) {
			try {
				// After two seconds, focusing starts again under the manager's lock only if it was
				// not cancelled meanwhile. cancel(true) interrupts the sleep, and the pending
				// check then ends the cycle.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized (CameraManager.this) {
				if (autoFocusPending) {
					requestAutoFocus();
				}
			}
			return null;
		}
	}
}
