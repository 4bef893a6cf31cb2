/*
 * Runs a camera scan loop that feeds preview frames to barcode decoding. openDriver opens the
 * first back-facing camera (or camera 0), fixes the screen and preview resolutions once, and
 * applies the focus mode and preview size. startPreview then asks for one preview frame, and for
 * autofocus when the camera starts in auto or macro focus. Each frame goes to a new DecodeThread,
 * which crops it through buildLuminanceSource. Autofocus repeats every two seconds through
 * AutoFocusTask while autoFocusPending stays set. Synchronized methods guard the shared state, and
 * closeDriver clears the cached framing rectangles.
 */
package com.pelsavio.tmmssuite.enterprise.uicomponent.barcodescan;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.pelsavio.android.base.util.LogTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager implements Camera.AutoFocusCallback,
		Camera.PreviewCallback {
	private final Context context;

	private android.hardware.Camera camera;

	private boolean focusModeAuto;
	/**
	 * Stored with the longer side as x, for example (800,480).
	 */
	private android.graphics.Point screenResolution;
	private android.graphics.Point cameraResolution;
	private AutoFocusTask focusTask;
	private boolean autoFocusPending;
	private boolean previewing;
	private Rect framingRect;
	private Rect framingRectInPreview;
	/**
	 * Set on the first successful open so resolutions are computed once; closeDriver keeps them.
	 */
	private boolean initialized;

	private static final String LOG_TAG = LogTag
			.getLogTag(CameraManager.class);

	public CameraManager(Context context) {
		this.initialized = false;
		this.context = context;
		this.focusModeAuto = false;
		this.autoFocusPending = false;
		this.previewing = false;
	}

	/**
	 * Needs an open camera. Both branches produce the same shape: a 480x800 portrait display and
	 * an 800x480 landscape display both become (800,480). The preview size is then chosen against
	 * that.
	 */
	private void computeResolutions() {
		Camera.Parameters parameters = camera.getParameters();
		WindowManager manager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		boolean isPortrait = screenWidth < screenHeight;
		if (!isPortrait) {
			int temp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = temp;
		} else {
			Log.i(LOG_TAG,
					"Display reports portrait orientation; assuming this is incorrect");
		}
		// The screen resolution is always stored in landscape orientation
		this.screenResolution = new android.graphics.Point(screenHeight,
				screenWidth);
		Log.i(LOG_TAG, "Screen resolution: " + this.screenResolution);
		this.cameraResolution = findBestPreviewSize(parameters,
				screenResolution);
		Log.i(LOG_TAG, "Camera resolution: " + this.cameraResolution);
	}

	/**
	 * Takes three quarters of each screen side, clamps width to 240..600 and height to 240..400,
	 * and centres the box. For (800,480): width 600, height 360, offsets 100 and 60, giving
	 * (100,60,700,420). The result is cached until closeDriver.
	 */
	public synchronized Rect getFramingRect() {
		if (this.framingRect == null) {
			if (camera == null) {
				return null;
			}
			if (this.screenResolution == null) {
				return null;
			}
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

			this.framingRect = new Rect(leftOffset, topOffset, leftOffset
					+ width, topOffset + height);
			Log.d(LOG_TAG, "Calculated framing rect: " + framingRect);
		}
		return this.framingRect;
	}

	/**
	 * Scales each edge from screen to preview coordinates. With a 640x480 preview on an (800,480)
	 * screen, (100,60,700,420) becomes (80,60,560,420); integer division truncates.
	 */
	public synchronized Rect getFramingRectInPreview() {
		if (this.framingRectInPreview == null) {
			Rect framingRect = this.getFramingRect();
			if (framingRect == null) {
				return null;
			}
			// A copy, so the cached screen rectangle is not changed by the scaling.
			Rect rect = new Rect(framingRect);
			if (cameraResolution == null || screenResolution == null) {
				return null;
			}
			rect.left = rect.left * cameraResolution.x / screenResolution.x;
			rect.right = rect.right * cameraResolution.x / screenResolution.x;
			rect.top = rect.top * cameraResolution.y / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.y / screenResolution.y;

			this.framingRectInPreview = rect;
		}
		return this.framingRectInPreview;
	}

	public synchronized boolean isFocusModeAuto() {
		return focusModeAuto;
	}
	
	/**
	 * The callback is one-shot, so each frame must be asked for again; DecodeThread does this
	 * after a failed decode.
	 */
	public synchronized void requestPreviewFrame() {
		if (camera != null && previewing) {
		    camera.setOneShotPreviewCallback(this);
		}
	}
	
	public synchronized void requestAutoFocus() {
	    try {
            if (previewing && camera != null) {
                // autoFocusPending is set only after autoFocus returns without throwing, so a
                // refused request does not start the repeat loop.
                camera.autoFocus(this);
                autoFocusPending = true;
            }
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
	}

	public synchronized void startPreview() {
		if (this.camera != null) {
			try {
			    // On a second call the native start is skipped, but focus and a frame are still
			    // requested.
			    if (!previewing){
			        this.camera.startPreview();
			    }
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to start preview", e);
				// previewing stays false here, which keeps requestPreviewFrame and
				// requestAutoFocus as no-ops.
				return;
			}
			this.previewing = true;
			if (this.isFocusModeAuto()) {
				requestAutoFocus();
			}
			requestPreviewFrame();
		} else {
			Log.w(LOG_TAG, "Please open camer before start preview");
		}
	}
	
	public synchronized void cancelAutoFocus() {
		try {
            camera.cancelAutoFocus();
        } catch (RuntimeException re) {
            Log.e(LOG_TAG, "Failed to calcel autofocus", re);
        }
		// cancel(true) interrupts the task's sleep. The task then waits for this lock and finds
		// autoFocusPending cleared.
		if (focusTask != null) {
	        focusTask.cancel(true);
	        this.focusTask = null;
	    }
		// Clearing this ends the loop, because onAutoFocus and AutoFocusTask both check it before
		// rescheduling.
		this.autoFocusPending = false;
    }

	public synchronized void stopPreview() {
	    if (camera != null) {
            // Focus is cancelled first so that no pending task re-requests focus on a stopped
            // preview.
            cancelAutoFocus();
            camera.stopPreview();
        }
		this.previewing = false;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	    // The success flag is ignored; every callback while pending schedules the next attempt.
	    if (autoFocusPending) {
            focusTask = new AutoFocusTask();
            focusTask.execute();
        }
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera arg1) {
		// A new thread per frame. The frame array is handed over as is, and the next frame is only
		// requested once decoding fails.
		DecodeThread dt = new DecodeThread(context, this, data);
		dt.start();
	}

	public synchronized void openDriver(SurfaceHolder holder) {
		try {

			if (Build.VERSION.SDK_INT >= 9) {
				int numberOfCameras = Camera.getNumberOfCameras();
				if (numberOfCameras == 0) {
					Log.w(LOG_TAG, "No cameras!");
					return;
				}
				int index = 0;
				// Takes the lowest-numbered back-facing camera; index ends at numberOfCameras when
				// there is none.
				while (index < numberOfCameras) {
					Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
					Camera.getCameraInfo(index, cameraInfo);
					if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						break;
					}
					index++;
				}

				if (index < numberOfCameras) {
					Log.i(LOG_TAG, "Opening camera #" + index);
					camera = Camera.open(index);
				} else {
					Log.i(LOG_TAG,
							"No camera facing back; returning camera #0");
					camera = Camera.open(0);
				}
				if (camera == null) {
					Log.e(LOG_TAG, "Open camera failed: camera is null");
					return;
				}
			} else {
				// For Android SDK version < 9
				camera = Camera.open();
				Log.d(LOG_TAG, "Open camera successfully");
				if (camera == null) {
					Log.e(LOG_TAG, "Open camera failed: camera is null");
					return;
				}
			}

			camera.setPreviewDisplay(holder);

		} catch (Exception ioe) {
			Log.e(LOG_TAG, "Open camera failed:" + ioe.getMessage());
			return;
		}

		if (!initialized) {
			initialized = true;
			this.computeResolutions();
		}
		// Takes a snapshot of the camera's own parameters so they can be restored if the desired
		// settings are rejected.
		String parametersFlattened;
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			parametersFlattened = null;
		} else {
			parametersFlattened = parameters.flatten();
		}
		
		try {
		    setDesiredParameters(false);
		} catch (RuntimeException re) {
            if (parametersFlattened != null) {
                parameters = camera.getParameters();
                // Restores the snapshot, then applies the settings again in safe mode. That mode
                // only adds a log line and applies the same focus and size, so a second rejection
                // ends up in the warning below.
                parameters.unflatten(parametersFlattened);
                try {
                    camera.setParameters(parameters);
                    setDesiredParameters(true);
                } catch (RuntimeException re2) {
                    Log.w(LOG_TAG,
                            "Camera rejected even safe-mode parameters! No configuration");
                }
            }
        }
	}

	public synchronized void closeDriver() {
		if (camera != null) {
			camera.release();
			camera = null;
			// Cleared so the rectangles are rebuilt on next use, though the kept resolutions give
			// the same values.
			framingRect = null;
			framingRectInPreview = null;
		}
		Log.d(LOG_TAG, "Close camera successfully");
	}

	/**
	 * Assumes data is a full preview frame at cameraResolution. Returns null when no framing
	 * rectangle can be computed, and DecodeThread then only asks for another frame. The last
	 * argument tells ZXing not to mirror the image horizontally.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data) {
		Rect rect = getFramingRectInPreview();
		if (rect == null) {
			return null;
		}

		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				this.cameraResolution.x, this.cameraResolution.y, rect.left,
				rect.top, rect.width(), rect.height(), false);
		return source;
	}

	private void setDesiredParameters(boolean safeMode) {
		
		Camera.Parameters parameters = camera.getParameters();
		if (parameters == null) {
			Log.w(LOG_TAG,
					"Device error: no camera parameters are available. Proceeding without configuration.");
			return;
		}
		Log.i(LOG_TAG, "Initial camera parameters: " + parameters.flatten());
		if (safeMode) {
			Log.w(LOG_TAG,
					"In camera config safe mode -- most settings will not be honored");
		}

		String focusMode = parameters.getFocusMode();
		// True for auto or macro, and macro is then switched to auto. Any other mode leaves
		// focusModeAuto false, so startPreview never requests focus.
		this.focusModeAuto = Camera.Parameters.FOCUS_MODE_AUTO
				.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
		
		if (this.isFocusModeAuto()) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		// Throws RuntimeException if the camera refuses the settings; openDriver catches it.
		camera.setParameters(parameters);

	}

	private android.graphics.Point findBestPreviewSize(Camera.Parameters parameters,
			android.graphics.Point screenResolution) {
		List<Camera.Size> rawSupportedSizes = parameters
				.getSupportedPreviewSizes();
		if (rawSupportedSizes == null) {
			Log.w(LOG_TAG,
					"Device returned no supported preview sizes; using default");
			Camera.Size defaultSize = parameters.getPreviewSize();
			return new android.graphics.Point(defaultSize.width, defaultSize.height);
		}

		List<Camera.Size> supportedPreviewSizes = new ArrayList<Camera.Size>(
				rawSupportedSizes);
		// Sorts sizes by pixel count, largest first.
		Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
			@Override
			public int compare(Camera.Size a, Camera.Size b) {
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
			for (Camera.Size size : supportedPreviewSizes) {
				previewSizesString.append(size.width).append('x')
						.append(size.height).append(' ');
			}
			Log.i(LOG_TAG, "Supported preview sizes: " + previewSizesString);
		}

		android.graphics.Point bestSize = null;
		float screenAspectRatio = (float) screenResolution.x
				/ (float) screenResolution.y;
		float diff = Float.POSITIVE_INFINITY;
		for (Camera.Size supportedPreviewSize : supportedPreviewSizes) {
			int realWidth = supportedPreviewSize.width;
			int realHeight = supportedPreviewSize.height;
			int pixels = realWidth * realHeight;
			// Bounds are inclusive, and any size outside them is never chosen.
			if (pixels < 150400 || pixels > 921600) {
				continue;
			}
			// Compares sizes in landscape form to match screenResolution, but the returned point
			// keeps the size's real orientation.
			boolean isCandidatePortrait = realWidth < realHeight;
			int maybeFlippedWidth = isCandidatePortrait ? realHeight
					: realWidth;
			int maybeFlippedHeight = isCandidatePortrait ? realWidth
					: realHeight;
			if (maybeFlippedWidth == screenResolution.x
					&& maybeFlippedHeight == screenResolution.y) {
				android.graphics.Point exactPoint = new android.graphics.Point(realWidth, realHeight);
				Log.i(LOG_TAG,
						"Found preview size exactly matching screen size: "
								+ exactPoint);
				return exactPoint;
			}
			float aspectRatio = (float) maybeFlippedWidth
					/ (float) maybeFlippedHeight;
			float newDiff = Math.abs(aspectRatio - screenAspectRatio);
			// A strict comparison, so on equal ratio difference the earlier and therefore larger
			// size wins. For a (854,480) screen (ratio 1.779), 960x540 (diff 0.001) beats 640x480
			// (diff 0.446).
			if (newDiff < diff) {
				bestSize = new android.graphics.Point(realWidth, realHeight);
				diff = newDiff;
			}
		}

		// Falls back to the camera's current size when no size falls within the bounds.
		if (bestSize == null) {
			Camera.Size defaultSize = parameters.getPreviewSize();
			bestSize = new android.graphics.Point(defaultSize.width, defaultSize.height);
			Log.i(LOG_TAG, "No suitable preview sizes, using default: "
					+ bestSize);
		}
		Log.i(LOG_TAG, "Found best approximate preview size: " + bestSize);
		return bestSize;
	}

	/**
	 * Sleeps two seconds off the main thread, then re-requests focus under the manager's lock only
	 * if it is still pending. An interrupted sleep falls through to that same check.
	 */
	private final class AutoFocusTask extends AsyncTask<Object, Object, Object> {
		@Override
		protected Object doInBackground(Object... voids) {
		    try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
		    synchronized (CameraManager.this) {
                if (autoFocusPending) {
                    CameraManager.this.requestAutoFocus();
                }
                return null;
            }
		}
	}
}
