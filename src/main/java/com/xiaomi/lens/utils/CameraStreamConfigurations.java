/*
 * Builds a camera2 StreamConfigurationMap through reflection, using the stream configurations
 * stored under the vendor key "xiaomi.scaler.availableStreamConfigurations" instead of the
 * standard ones. A Key for that name is made through the Key(String, Class) constructor of
 * CameraCharacteristics.Key. Every other constructor argument is read from CameraCharacteristics
 * through keys that getFiled looks up by field name. Any of the caught reflective failures is
 * printed and gives null.
 */
package com.xiaomi.lens.utils;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class CameraStreamConfigurations {
    @SuppressLint("PrivateApi")
    public static StreamConfigurationMap getCustomStreamConfigurationMap(CameraCharacteristics cameraCharacteristics) {
        try {
            // The JVM descriptor of a StreamConfiguration array, so the made-up key is typed to
            // return StreamConfiguration[].
            Class<?> streamConfigurationArrayClazz = Class.forName("[Landroid.hardware.camera2.params.StreamConfiguration;");
            Class<?> CameraCharacteristicsKeyClazz = Class.forName("android.hardware.camera2.CameraCharacteristics$Key");
            Constructor<?> MIKeyConstructor = CameraCharacteristicsKeyClazz.getDeclaredConstructor(String.class, Class.class);
            // If the device does not report this key, get returns null and that null is passed on
            // as the configurations argument.
            CameraCharacteristics.Key<?> MI_SCALER_AVAILABLE_STREAM_CONFIGURATIONS = (CameraCharacteristics.Key<?>)
                    MIKeyConstructor.newInstance("xiaomi.scaler.availableStreamConfigurations", streamConfigurationArrayClazz);
            Object streamConfigurationsObj = cameraCharacteristics.get(MI_SCALER_AVAILABLE_STREAM_CONFIGURATIONS);

            // The burst flag is the last constructor argument; it is true only when the
            // capabilities array contains BURST_CAPTURE.
            int[] capabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            boolean isBurstSupported = false;
            for (int capability : capabilities) {
                if (capability == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE) {
                    isBurstSupported = true;
                    break;
                }
            }
            Class<?> streamConfigurationMapClass = Class.forName("android.hardware.camera2.params.StreamConfigurationMap");
            // Takes the first public constructor, so the argument count and order below must match
            // it exactly, or newInstance throws.
            Constructor<?> constructor = streamConfigurationMapClass.getConstructors()[0];
            StreamConfigurationMap streamConfigurationMap = (StreamConfigurationMap) constructor.newInstance(
                    streamConfigurationsObj,
                    cameraCharacteristics.get(getFiled("SCALER_AVAILABLE_MIN_FRAME_DURATIONS")),
                    cameraCharacteristics.get(getFiled("SCALER_AVAILABLE_STALL_DURATIONS")),
                    cameraCharacteristics.get(getFiled("DEPTH_AVAILABLE_DEPTH_STREAM_CONFIGURATIONS")),
                    cameraCharacteristics.get(getFiled("DEPTH_AVAILABLE_DEPTH_MIN_FRAME_DURATIONS")),
                    cameraCharacteristics.get(getFiled("DEPTH_AVAILABLE_DEPTH_STALL_DURATIONS")),
                    cameraCharacteristics.get(getFiled("CONTROL_AVAILABLE_HIGH_SPEED_VIDEO_CONFIGURATIONS")),
                    cameraCharacteristics.get(getFiled("SCALER_AVAILABLE_INPUT_OUTPUT_FORMATS_MAP")),
                    isBurstSupported
            );

            return streamConfigurationMap;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the public static field of CameraCharacteristics with the given name and returns it
     * cast as a Key; a missing or inaccessible field is printed and gives null, which is then
     * passed to cameraCharacteristics.get.
     */
    static CameraCharacteristics.Key<Object> getFiled(String filed) {
        CameraCharacteristics.Key<Object> result = null;
        try {
            result = (CameraCharacteristics.Key<Object>) CameraCharacteristics.class
                    .getField(filed).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
}
