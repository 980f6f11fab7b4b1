/*
 * Runs one Camera at a time for the call SDK. startCapture opens the chosen camera and queues
 * three preview buffers. Each filled buffer arrives in onPreviewFrame, which stores a copy as the
 * last frame, passes the data on with its rotation and mirror flag, and queues the buffer again.
 * openCamera reads mCameraIndex, mFrontCamera and mFlashEnabled, so swapCamera takes effect by
 * reopening the camera and setFlashEnabled by changing its parameters. init must run before
 * startCapture, and takePhoto reads only the stored copy under mFrameLock.
 */
package com.lorvelin.android.myoncalldoc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;

import com.opentok.android.BaseVideoCapturer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Video capturer of the call publisher. It sends the camera's preview frames to the session,
 * switches between the front and the back camera, turns the back camera's torch on and off and
 * saves the current frame as a JPEG photo.
 */
public class ScreenshotFlashCapturer extends BaseVideoCapturer implements Camera.PreviewCallback {

    /**
     * String form of the class object: "class " followed by the full class name.
     */
    private static final String TAG = "" + ScreenshotFlashCapturer.class;
    private static final int PREFERRED_WIDTH = 640;
    private static final int PREFERRED_HEIGHT = 480;
    private static final int PREFERRED_FPS = 15;
    /**
     * The camera delivers frames only into queued buffers, so a frame arriving while none is
     * queued is not delivered.
     */
    private static final int PREVIEW_BUFFERS = 3;
    private static final int JPEG_QUALITY = 90;
    private static final String PHOTO_DIR = "call_photos";

    private final Context mContext;
    /**
     * Starts at 640×480, 15 fps, NV21. openCamera overwrites width and height with the preview
     * size it picks, and onPreviewFrame takes them as the frame size.
     */
    private final CaptureSettings mCaptureSettings = new CaptureSettings();
    private Camera mCamera;
    /**
     * -1 means no usable camera; init and swapCamera set the value.
     */
    private int mCameraIndex = -1;
    private boolean mFrontCamera = true;
    private boolean mFlashEnabled;
    private boolean mCaptureStarted;
    /**
     * Set only when onPause stopped a running capture, so onResume restarts only what was running.
     */
    private boolean mPausedWhileCapturing;
    private int mFrameRotation;
    private SurfaceTexture mPreviewTexture;

    // The last preview frame, kept for takePhoto.
    private final Object mFrameLock = new Object();
    private byte[] mLastFrame;
    private int mLastFrameWidth;
    private int mLastFrameHeight;
    private int mLastFrameRotation;
    private boolean mLastFrameMirrored;

    public ScreenshotFlashCapturer(Context context) {
        mContext = context;
        mCaptureSettings.width = PREFERRED_WIDTH;
        mCaptureSettings.height = PREFERRED_HEIGHT;
        mCaptureSettings.fps = PREFERRED_FPS;
        mCaptureSettings.format = NV21;
        mCaptureSettings.expectedDelay = 0;
    }

    @Override
    public void init() {
        // The front camera is tried first. With none, the first back camera is used and the flag
        // flipped to match; with no camera at all, the index stays -1.
        mCameraIndex = findCamera(mFrontCamera);
        if (mCameraIndex < 0) {
            // Only a camera facing the other way, if any.
            int otherIndex = findCamera(!mFrontCamera);
            if (otherIndex >= 0) {
                mCameraIndex = otherIndex;
                mFrontCamera = !mFrontCamera;
            }
        }
        Log.d(TAG, "Capturer initialised with camera index " + mCameraIndex + ", front: " + mFrontCamera);
    }

    @Override
    public int startCapture() {
        // Returns 0 for success and -1 for failure; a second start while running does nothing.
        if (mCaptureStarted) {
            return 0;
        }
        if (!openCamera()) {
            return -1;
        }
        mCaptureStarted = true;
        return 0;
    }

    @Override
    public int stopCapture() {
        // Works with no camera open, since releaseCamera checks for null; the result is always 0.
        releaseCamera();
        mCaptureStarted = false;
        return 0;
    }

    @Override
    public void destroy() {
        stopCapture();
        // Cleared so a later onResume does not reopen the camera after destroy.
        mPausedWhileCapturing = false;
        // The preview texture outlives stop and start cycles and is released only here.
        if (mPreviewTexture != null) {
            mPreviewTexture.release();
            mPreviewTexture = null;
        }
    }

    @Override
    public boolean isCaptureStarted() {
        return mCaptureStarted;
    }

    @Override
    public CaptureSettings getCaptureSettings() {
        // Returns a copy, so a caller that edits the result cannot change the size onPreviewFrame
        // uses.
        CaptureSettings settings = new CaptureSettings();
        settings.width = mCaptureSettings.width;
        settings.height = mCaptureSettings.height;
        settings.fps = mCaptureSettings.fps;
        settings.format = mCaptureSettings.format;
        settings.expectedDelay = mCaptureSettings.expectedDelay;
        return settings;
    }

    /**
     * The camera is given back while the call screen is paused, so other apps can use it.
     */
    @Override
    public void onPause() {
        if (mCaptureStarted) {
            stopCapture();
            mPausedWhileCapturing = true;
        }
    }

    @Override
    public void onResume() {
        if (mPausedWhileCapturing) {
            mPausedWhileCapturing = false;
            startCapture();
        }
    }

    /**
     * Switches between the front and the back camera.
     *
     * @throws IllegalStateException when the device has no camera facing the other way
     */
    public void swapCamera() {
        // The other camera is looked up before anything stops, so a missing one leaves the running
        // capture as it was.
        int index = findCamera(!mFrontCamera);
        if (index < 0) {
            throw new IllegalStateException("No " + (mFrontCamera ? "back" : "front") + " camera to switch to");
        }
        boolean wasCapturing = mCaptureStarted;
        if (wasCapturing) {
            stopCapture();
        }
        // The flag changes before the restart because openCamera reads it for the torch and
        // onPreviewFrame reads it for mirroring.
        mFrontCamera = !mFrontCamera;
        mCameraIndex = index;
        if (wasCapturing) {
            startCapture();
        }
    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    /**
     * Turns the torch of the back camera on or off. The front camera has none, so there it only
     * remembers the setting for the back camera.
     */
    public void setFlashEnabled(boolean enabled) {
        mFlashEnabled = enabled;
        // Only an open back camera gets the change now; otherwise openCamera applies the stored
        // value the next time the back camera opens. setParameters runs only when the camera lists
        // torch mode.
        if (mCamera != null && !mFrontCamera) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (applyFlash(parameters)) {
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Saves the last camera frame as a JPEG file in the app's external pictures directory, where a
     * mail app can attach it, and appends its path to paths.
     *
     * @throws IOException when no camera frame has arrived yet or the photo cannot be written
     */
    public void takePhoto(List<String> paths) throws IOException {
        byte[] frame;
        int width;
        int height;
        int rotation;
        boolean mirrored;
        // The frame, size, rotation and mirror flag are copied together under the lock, so a frame
        // arriving meanwhile cannot mix with them; the slow conversion then runs outside the lock.
        synchronized (mFrameLock) {
            if (mLastFrame == null) {
                throw new IOException("No camera frame yet");
            }
            frame = mLastFrame.clone();
            width = mLastFrameWidth;
            height = mLastFrameHeight;
            rotation = mLastFrameRotation;
            mirrored = mLastFrameMirrored;
        }

        Bitmap bitmap = Bitmap.createBitmap(nv21ToArgb(frame, width, height), width, height, Bitmap.Config.ARGB_8888);
        if (rotation != 0 || mirrored) {
            // The photo shows what the preview shows: upright, and mirrored for the front camera.
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            if (mirrored) {
                matrix.postScale(-1, 1);
            }
            // A 90 or 270 degree rotation swaps width and height, so a 640×480 frame becomes a
            // 480×640 photo.
            Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            bitmap.recycle();
            bitmap = turned;
        }

        File dir = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), PHOTO_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        // createTempFile puts a unique part between "photo_" and ".jpg", so earlier photos are not
        // overwritten.
        File file = File.createTempFile("photo_", ".jpg", dir);
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Could not encode the photo");
            }
        } finally {
            out.close();
            // The stream is closed and the bitmap recycled whether or not encoding succeeded.
            bitmap.recycle();
        }
        Log.d(TAG, "Photo saved: " + file.getAbsolutePath());
        // The path is added only after the file has been written.
        paths.add(file.getAbsolutePath());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames after stopCapture, or from a camera this object no longer holds, return here
        // before their buffer is queued again.
        if (!mCaptureStarted || camera != mCamera || data == null) {
            return;
        }
        int width = mCaptureSettings.width;
        int height = mCaptureSettings.height;
        synchronized (mFrameLock) {
            // The copy buffer is reused while the frame length stays the same; a different size
            // after reopening allocates a new one.
            if (mLastFrame == null || mLastFrame.length != data.length) {
                mLastFrame = new byte[data.length];
            }
            // Copied because data goes back to the camera below and will be refilled.
            System.arraycopy(data, 0, mLastFrame, 0, data.length);
            mLastFrameWidth = width;
            mLastFrameHeight = height;
            mLastFrameRotation = mFrameRotation;
            mLastFrameMirrored = mFrontCamera;
        }
        provideByteArrayFrame(data, NV21, width, height, mFrameRotation, mFrontCamera);
        // Queues the buffer again, so the camera keeps having buffers to fill after the first
        // three frames.
        camera.addCallbackBuffer(data);
    }

    // ----------------------
    // Private methods

    private static int findCamera(boolean front) {
        // Returns the first index with the wanted facing, or -1 when none has it.
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private boolean openCamera() {
        if (mCameraIndex < 0) {
            Log.w(TAG, "No camera to capture from");
            return false;
        }
        try {
            mCamera = Camera.open(mCameraIndex);

            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(parameters);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                mCaptureSettings.width = size.width;
                mCaptureSettings.height = size.height;
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            int[] fpsRange = chooseFpsRange(parameters);
            if (fpsRange != null) {
                parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
            }
            if (!mFrontCamera) {
                // The front camera gets no flash mode. The result of applyFlash is ignored here
                // because setParameters runs anyway.
                applyFlash(parameters);
            }
            mCamera.setParameters(parameters);

            mFrameRotation = frameRotation();
            // NV21 uses 12 bits per pixel: 640 × 480 × 12 / 8 = 460800 bytes per buffer.
            int bufferSize = mCaptureSettings.width * mCaptureSettings.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            for (int i = 0; i < PREVIEW_BUFFERS; i++) {
                mCamera.addCallbackBuffer(new byte[bufferSize]);
            }
            mCamera.setPreviewCallbackWithBuffer(this);

            // The preview needs a target even though its frames are only used through the callback.
            if (mPreviewTexture == null) {
                mPreviewTexture = new SurfaceTexture(0);
            }
            mCamera.setPreviewTexture(mPreviewTexture);
            mCamera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not start the camera " + mCameraIndex, e);
            releaseCamera();
            return false;
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The callback is removed first, so the camera stops handing frames to this object
            // before it is released.
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private boolean applyFlash(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        // Without torch support the parameters are left unchanged and false is returned, which
        // setFlashEnabled uses to skip setParameters.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            return false;
        }
        parameters.setFlashMode(mFlashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        return true;
    }

    /** The supported preview size closest to 640x480, or the camera's current one. */
    private static Camera.Size choosePreviewSize(Camera.Parameters parameters) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return parameters.getPreviewSize();
        }
        Camera.Size best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height differences: 640×480 scores 0, 720×480
            // scores 80 and 352×288 scores 480. On a tie the earlier size wins.
            int distance = Math.abs(size.width - PREFERRED_WIDTH) + Math.abs(size.height - PREFERRED_HEIGHT);
            if (distance < bestDistance) {
                best = size;
                bestDistance = distance;
            }
        }
        return best;
    }

    /** The narrowest supported fps range that holds 15 fps, or null. */
    private static int[] chooseFpsRange(Camera.Parameters parameters) {
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges == null) {
            return null;
        }
        // Ranges are in thousandths of a frame per second, so 15 fps is 15000. Both [7500, 30000]
        // and [15000, 15000] hold it, and the narrower second one wins.
        int wanted = PREFERRED_FPS * 1000;
        int[] best = null;
        for (int[] range : ranges) {
            int min = range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (min <= wanted && wanted <= max && (best == null || max - min < best[1] - best[0])) {
                best = new int[]{min, max};
            }
        }
        return best;
    }

    /** Clockwise rotation that makes the camera's frames upright on the current display. */
    private int frameRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraIndex, info);
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // getRotation gives 0 to 3 quarter turns; multiplying by 90 makes degrees.
        int displayRotation = windowManager == null ? 0 : windowManager.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera example: sensor orientation 270 on an unrotated display gives 270.
            return (info.orientation + displayRotation) % 360;
        }
        // Back camera example: orientation 90 with the display turned 90 gives (90 − 90 + 360) %
        // 360 = 0; adding 360 keeps the result non-negative.
        return (info.orientation - displayRotation + 360) % 360;
    }

    private static int[] nv21ToArgb(byte[] frame, int width, int height) {
        int[] argb = new int[width * height];
        int lumaSize = width * height;
        // NV21 stores width × height luma bytes, then one V,U byte pair per 2×2 pixel block.
        // chromaWidth rounds up for odd widths.
        int chromaWidth = (width + 1) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = frame[y * width + x] & 0xFF;
                int chroma = lumaSize + 2 * ((y / 2) * chromaWidth + x / 2);
                int v = (frame[chroma] & 0xFF) - 128;
                int u = (frame[chroma + 1] & 0xFF) - 128;
                // Full-range YCbCr to RGB as used by JPEG. For example, luma 128 with u and v at 0
                // gives gray 0xFF808080.
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344136f * u + 0.714136f * v));
                int b = clamp(luma + (int) (1.772f * u));
                argb[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        // Keeps a channel within 0 to 255: luma 250 with v = 100 gives 250 + 140 = 390, which is
        // cut to 255.
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
