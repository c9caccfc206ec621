package jp.co.velralio.tamago.clicker.support;

import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's back camera under Robolectric, looking at an image file: a camera2 device added to
 * {@link ShadowCameraManager} with autofocus, JPEG and preview sizes of 4:3, and a sensor mounted at 90 degrees as
 * on most phones. Shadows (listed in robolectric.properties) stand in for its driver:
 * <ul>
 * <li>{@link Session}: each single capture request is answered with a capture result (focus locked after an
 * autofocus trigger, exposure converged); a still capture aimed at an {@link ImageReader} also puts a JPEG frame of
 * the scene into that reader. The repeating preview request only marks the preview as running.</li>
 * <li>{@link Reader} and {@link Frame}: the JPEG stream of an {@link ImageReader}, handed out as one-plane images.</li>
 * </ul>
 * A frame is the scene scaled to fill the picture, turned into the sensor's landscape orientation, with the EXIF
 * orientation the request's JPEG_ORIENTATION asks for, as a camera writes it.
 */
public final class FileCamera {

    /** The id of the back camera. */
    public static final String CAMERA_ID = "0";

    private static final int SENSOR_ORIENTATION = 90;

    /** JPEG and preview sizes the camera offers (HAL formats BLOB and IMPLEMENTATION_DEFINED). */
    private static final int[][] SIZES = {{1280, 960}, {640, 480}, {320, 240}};
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    private static final int HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED = 0x22;

    private static volatile Path scene;
    private static volatile boolean previewing;
    private static volatile int stillCaptures;

    /** Readers by their surface, so that a capture request finds the reader it aims at. */
    private static final Map<Surface, Reader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    private FileCamera() {
    }

    /** Gives the phone this camera (features, characteristics); call before the app creates its scan screen. */
    public static void install() {
        scene = null;
        previewing = false;
        stillCaptures = 0;
        readers.clear();
        ShadowPackageManager packageManager = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);

        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, SIZES[0][0], SIZES[0][1]));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streamConfigurationMap());

        CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ShadowCameraManager shadowManager = Shadow.extract(cameraManager);
        shadowManager.addCamera(CAMERA_ID, characteristics);
    }

    /** Whether {@link #install()} gave the phone this camera in this test. */
    public static boolean isInstalled() {
        try {
            CameraManager cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
            return Arrays.asList(cameraManager.getCameraIdList()).contains(CAMERA_ID);
        } catch (CameraAccessException e) {
            return false;
        }
    }

    /** Points the camera at the picture in {@code image}, or at nothing (a dark frame) when null. */
    public static void pointAt(Path image) {
        scene = image;
    }

    /** Whether a capture session shows the preview, i.e. the camera is open and configured. */
    public static boolean isPreviewing() {
        return previewing;
    }

    /** Still pictures taken so far in this test. */
    public static int stillCaptures() {
        return stillCaptures;
    }

    private static StreamConfigurationMap streamConfigurationMap() {
        StreamConfiguration[] configurations = new StreamConfiguration[SIZES.length * 2];
        StreamConfigurationDuration[] minFrameDurations = new StreamConfigurationDuration[SIZES.length * 2];
        int i = 0;
        for (int[] size : SIZES) {
            for (int format : new int[]{HAL_PIXEL_FORMAT_BLOB, HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED}) {
                configurations[i] = new StreamConfiguration(format, size[0], size[1], false);
                minFrameDurations[i] = new StreamConfigurationDuration(format, size[0], size[1], 33333333L);
                i++;
            }
        }
        return new StreamConfigurationMap(configurations, minFrameDurations, new StreamConfigurationDuration[0],
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
    }

    /** The JPEG the camera writes for a picture of {@code width} x {@code height} turned by {@code orientation}. */
    public static byte[] jpegFrame(int width, int height, int orientation) {
        boolean turned = orientation == 90 || orientation == 270;
        int uprightWidth = turned ? height : width;
        int uprightHeight = turned ? width : height;
        BufferedImage upright = new BufferedImage(uprightWidth, uprightHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = upright.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, uprightWidth, uprightHeight);
        try {
            BufferedImage picture = scene == null ? null : ImageIO.read(scene.toFile());
            if (picture != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(picture, 0, 0, uprightWidth, uprightHeight, null);
            }
        } catch (IOException e) {
            throw new AssertionError("the camera cannot read " + scene, e);
        } finally {
            g.dispose();
        }

        // the sensor sees the upright picture turned back by the orientation the viewer turns it by
        BufferedImage sensor = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < uprightHeight; y++) {
            for (int x = 0; x < uprightWidth; x++) {
                int rgb = upright.getRGB(x, y);
                switch (orientation) {
                    case 90:
                        sensor.setRGB(y, uprightWidth - 1 - x, rgb);
                        break;
                    case 180:
                        sensor.setRGB(uprightWidth - 1 - x, uprightHeight - 1 - y, rgb);
                        break;
                    case 270:
                        sensor.setRGB(uprightHeight - 1 - y, x, rgb);
                        break;
                    default:
                        sensor.setRGB(x, y, rgb);
                        break;
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(sensor, "jpg", out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return withExifOrientation(out.toByteArray(), orientation);
    }

    /** Inserts an APP1 Exif segment (camera make and orientation 1, 6, 3 or 8) after the JPEG's SOI marker. */
    static byte[] withExifOrientation(byte[] jpeg, int orientation) {
        int tag = orientation == 90 ? 6 : orientation == 180 ? 3 : orientation == 270 ? 8 : 1;
        byte[] app1 = {
                (byte) 0xFF, (byte) 0xE1, 0, 54,                   // APP1, length 54
                'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8,                       // big-endian TIFF header, IFD0 at 8
                0, 2,                                              // two entries
                0x01, 0x0F, 0, 2, 0, 0, 0, 8, 0, 0, 0, 38,         // Make, ASCII, 8 bytes at 38
                0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, (byte) tag, 0, 0, // Orientation, SHORT, 1 value
                0, 0, 0, 0,                                        // no next IFD
                'F', 'i', 'l', 'e', 'C', 'a', 'm', 0};
        byte[] result = new byte[jpeg.length + app1.length];
        System.arraycopy(jpeg, 0, result, 0, 2);
        System.arraycopy(app1, 0, result, 2, app1.length);
        System.arraycopy(jpeg, 2, result, 2 + app1.length, jpeg.length - 2);
        return result;
    }

    /** The camera's driver for a capture session (see the class comment). */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session {

        @RealObject
        private CameraCaptureSessionImpl realObject;

        private int sequence;

        @Implementation
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            previewing = true;
            return ++sequence;
        }

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            int id = ++sequence;
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            target.post(() -> {
                for (Surface surface : request.getTargets()) {
                    Reader reader = readers.get(surface);
                    if (reader != null) {
                        Integer orientation = request.get(CaptureRequest.JPEG_ORIENTATION);
                        stillCaptures++;
                        reader.queue(jpegFrame(reader.realObject.getWidth(), reader.realObject.getHeight(),
                                orientation == null ? 0 : orientation));
                    }
                }
                if (callback != null) {
                    Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
                    int afState = trigger == null ? CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                            : trigger == CaptureRequest.CONTROL_AF_TRIGGER_START
                            ? CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            : trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL
                            ? CaptureResult.CONTROL_AF_STATE_INACTIVE
                            : CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                    callback.onCaptureCompleted(realObject, request, TotalCaptureResultBuilder.newBuilder()
                            .set(CaptureResult.CONTROL_AF_STATE, afState)
                            .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                            .setSequenceId(id)
                            .build());
                }
            });
            return id;
        }

        @Implementation
        protected void stopRepeating() {
            previewing = false;
        }

        @Implementation
        protected void abortCaptures() {
        }

        @Implementation
        protected void close() {
            previewing = false;
            CameraCaptureSession.StateCallback callback = ReflectionHelpers.getField(realObject, "mStateCallback");
            if (callback != null) {
                callback.onClosed(realObject);
            }
        }
    }

    /** The JPEG stream of an image reader: frames the camera put in, handed out one by one. */
    @Implements(ImageReader.class)
    public static class Reader {

        private static final int ACQUIRE_SUCCESS = 0;
        private static final int ACQUIRE_NO_BUFS = 1;
        private static final int ACQUIRE_MAX_IMAGES = 2;

        @RealObject
        private ImageReader realObject;

        private final Deque<byte[]> frames = new ArrayDeque<>();
        private int acquired;
        private Surface surface;

        /** Puts a frame into the stream and tells the reader's listener, as the native side does. */
        void queue(byte[] jpeg) {
            synchronized (this) {
                frames.add(jpeg);
            }
            ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
                    ClassParameter.from(Object.class, new WeakReference<>(realObject)));
        }

        @Implementation
        protected synchronized Surface nativeGetSurface() {
            if (surface == null) {
                surface = new Surface();
                readers.put(surface, this);
            }
            return surface;
        }

        @Implementation
        protected synchronized int nativeImageSetup(Image image) {
            if (frames.isEmpty()) {
                return ACQUIRE_NO_BUFS;
            }
            if (acquired >= realObject.getMaxImages()) {
                return ACQUIRE_MAX_IMAGES;
            }
            acquired++;
            Frame frame = Shadow.extract(image);
            frame.jpeg = frames.poll();
            return ACQUIRE_SUCCESS;
        }

        @Implementation
        protected synchronized void nativeReleaseImage(Image image) {
            acquired--;
        }

        @Implementation
        protected synchronized void nativeClose() {
            frames.clear();
            if (surface != null) {
                readers.remove(surface);
            }
        }
    }

    /** An image of a JPEG stream: one plane holding the JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame {

        @RealObject
        private Object realObject;

        private byte[] jpeg;

        private ImageReader reader() {
            return ReflectionHelpers.getField(realObject, "this$0");
        }

        @Implementation
        protected int getFormat() {
            return reader().getImageFormat();
        }

        @Implementation
        protected int getWidth() {
            return reader().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return reader().getHeight();
        }

        @Implementation
        protected int getPlaneCount() {
            return 1;
        }

        @Implementation
        protected Image.Plane[] getPlanes() {
            final byte[] data = jpeg;
            return new Image.Plane[]{new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return ByteBuffer.wrap(data);
                }
            }};
        }
    }
}
