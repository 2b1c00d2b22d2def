package com.elvidor.media;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * Opens the device cameras, picks the supported sizes closest to a view and names the files the
 * recorder writes.
 */
public class CameraHelper {

    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * @return the supported size closest to the aspect ratio of width x height and, among those,
     * to its height; null when there are no sizes
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        double targetRatio = (double) width / height;
        Camera.Size optimalSize = null;
        double minRatioDiff = Double.MAX_VALUE;
        int minHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - height);
            if (optimalSize == null || ratioDiff < minRatioDiff || (ratioDiff == minRatioDiff && heightDiff < minHeightDiff)) {
                optimalSize = size;
                minRatioDiff = ratioDiff;
                minHeightDiff = heightDiff;
            }
        }
        return optimalSize;
    }

    /** @return the default camera, or null when the device has none */
    public static Camera getDefaultCameraInstance() {
        return Camera.open();
    }

    /** @return the first back-facing camera, or null when there is none */
    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** @return the first front-facing camera, or null when there is none */
    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static Camera getDefaultCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return Camera.open(i);
            }
        }
        return null;
    }

    /**
     * @return Movies/ElvidorApp/identifier/fileName.mp4 for a video, its folders made; null for
     * other types or when the folders can't be made
     */
    public static File getOutputMediaFile(int type, String fileName, String identifier) {
        if (type != MEDIA_TYPE_VIDEO) {
            return null;
        }
        File mediaStorageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MOVIES),
                "ElvidorApp" + File.separator + identifier);
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("CameraSample", "failed to create directory");
            return null;
        }
        return new File(mediaStorageDir.getPath() + File.separator + fileName + ".mp4");
    }
}
