/*
 * Stand-in for the phone's camera (sensor, driver and camera library), which this host lacks. The scene in front of
 * the lens is an image file, named by the script's `camera FILE` line or by -Dlens.camera.image, and it may change
 * between frames. Preview frames are NV21, in the back sensor's landscape orientation (the scene a quarter turn
 * counter-clockwise, as a sensor mounted at 90 degrees gives it); a picture is the same view as JPEG. Zoom crops the
 * centre of the scene, the front lens sees it mirrored, the torch is kept as state.
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import com.tortavik.lens.cpp.BitmapGPUHelper;
import java.io.ByteArrayOutputStream;
import java.io.File;

public final class CameraStandIn {
    public static final float MAX_ZOOM = 4f;
    private static final int PREVIEW_SIDE = 640;
    private static final int PICTURE_SIDE = 1600;

    private static volatile String scene = System.getProperty("lens.camera.image");
    private static String decodedPath;
    private static long decodedModified;
    private static Bitmap decoded;

    private boolean torchOn;
    private boolean frontFacing;
    private float zoom = 1f;

    /** Points the lens at another scene (an image file), or at nothing (null). */
    public static void setScene(String path) {
        scene = path;
    }

    public static String getScene() {
        return scene;
    }

    public synchronized boolean isTorchOn() {
        return torchOn;
    }

    public synchronized void setTorchOn(boolean on) {
        torchOn = on;
    }

    public synchronized boolean isFrontFacing() {
        return frontFacing;
    }

    public synchronized void setFrontFacing(boolean front) {
        frontFacing = front;
    }

    public synchronized float getZoom() {
        return zoom;
    }

    /** Sets the zoom ratio, kept between 1 and MAX_ZOOM. */
    public synchronized void setZoom(float ratio) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, ratio));
    }

    /** The upright view through the lens, at most maxSide pixels on its longer side; null when no scene is set. */
    public Bitmap view(int maxSide) {
        Bitmap source = sceneBitmap();
        if (source == null) return null;
        float ratio;
        boolean mirror;
        synchronized (this) {
            ratio = zoom;
            mirror = frontFacing;
        }
        int w = Math.max(1, Math.round(source.getWidth() / ratio));
        int h = Math.max(1, Math.round(source.getHeight() / ratio));
        float scale = Math.min(1f, maxSide / (float) Math.max(w, h));
        Matrix matrix = new Matrix();
        matrix.postScale(mirror ? -scale : scale, scale);
        return Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h, matrix, true);
    }

    /** A preview frame as NV21 bytes; its width and height are written to size[0] and size[1]. Null without a scene. */
    public byte[] previewFrame(int[] size) {
        Bitmap sensor = sensorImage(PREVIEW_SIDE);
        if (sensor == null) return null;
        size[0] = sensor.getWidth();
        size[1] = sensor.getHeight();
        return BitmapGPUHelper.INSTANCE.bitmapToByteArrayYUV(sensor);
    }

    /** Takes a picture: JPEG bytes in the sensor's orientation; its width and height go to size[0], size[1]. */
    public byte[] takePicture(int[] size) {
        Bitmap sensor = sensorImage(PICTURE_SIDE);
        if (sensor == null) return null;
        size[0] = sensor.getWidth();
        size[1] = sensor.getHeight();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        sensor.compress(Bitmap.CompressFormat.JPEG, 92, jpeg);
        return jpeg.toByteArray();
    }

    private Bitmap sensorImage(int maxSide) {
        Bitmap upright = view(maxSide);
        if (upright == null) return null;
        Matrix quarterLeft = new Matrix();
        quarterLeft.postRotate(-90);
        return Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), quarterLeft, true);
    }

    private static synchronized Bitmap sceneBitmap() {
        String path = scene;
        if (path == null) return null;
        File file = new File(path);
        if (!path.equals(decodedPath) || file.lastModified() != decodedModified) {
            decoded = BitmapFactory.decodeFile(path);
            decodedPath = path;
            decodedModified = file.lastModified();
        }
        return decoded;
    }
}
