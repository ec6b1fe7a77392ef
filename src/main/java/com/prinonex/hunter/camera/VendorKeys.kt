/*
 * Declares vendor-specific camera2 keys by name and type, covering static characteristics, request
 * controls and one result field. Only the name string and value class identify each key, so the
 * class must match the type the device declares for that name. The trySet and tryGet helpers are
 * how callers use these keys: they absorb the IllegalArgumentException raised for a key the device
 * rejects or lacks. A false or null result means the feature is not there, and nothing is thrown.
 */
package com.prinonex.hunter.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult

/**
 * Camera2 keys for Motorola/Qualcomm vendor extensions, built from explicit
 * key-name strings so no vendor symbol is referenced at compile time. Absence
 * of a key on a given device is reported as a failed set or a null read.
 */
object VendorKeys {

    // ISO/exposure priority modes (org.codeaurora.qcamera3.iso_exp_priority).
    const val QCOM_PRIORITY_ISO = 0
    /**
     * These two values are the choices passed through QCOM_SELECT_PRIORITY.
     */
    const val QCOM_PRIORITY_EXPOSURE = 1

    // Static characteristics.
    val MOTO_SENSOR_EXPOSURE_RANGE: CameraCharacteristics.Key<LongArray> =
        CameraCharacteristics.Key("com.lenovo.moto.sensor.info.exposureTimeRange", LongArray::class.java)
    /**
     * Both range keys are read as LongArray, typically through the characteristics tryGet
     * overload.
     */
    val QCOM_PRIORITY_EXPOSURE_RANGE: CameraCharacteristics.Key<LongArray> =
        CameraCharacteristics.Key("org.codeaurora.qcamera3.iso_exp_priority.exposure_time_range", LongArray::class.java)

    // Motorola exposure/ISO priority keys.
    val MOTO_EXP_PRI: CaptureRequest.Key<Long> =
        CaptureRequest.Key("com.lenovo.moto.control.exp_pri", Long::class.javaObjectType)
    /**
     * MOTO_EXP_PRI_RESULT uses the same name as the MOTO_EXP_PRI request key, so the value a
     * device actually used can be read back from a result.
     */
    val MOTO_ISO_PRI: CaptureRequest.Key<Long> =
        CaptureRequest.Key("com.lenovo.moto.control.iso_pri", Long::class.javaObjectType)
    val MOTO_EXP_PRI_RESULT: CaptureResult.Key<Long> =
        CaptureResult.Key("com.lenovo.moto.control.exp_pri", Long::class.javaObjectType)

    // QCOM priority modes.
    val QCOM_SELECT_PRIORITY: CaptureRequest.Key<Int> =
        CaptureRequest.Key("org.codeaurora.qcamera3.iso_exp_priority.select_priority", Int::class.javaObjectType)
    val QCOM_USE_ISO_EXP_PRIORITY: CaptureRequest.Key<Long> =
        CaptureRequest.Key("org.codeaurora.qcamera3.iso_exp_priority.use_iso_exp_priority", Long::class.javaObjectType)
    /**
     * The value types differ between keys (Long, Int, Byte), so a value must match its key's
     * declared type.
     */
    val QCOM_USE_ISO_VALUE: CaptureRequest.Key<Int> =
        CaptureRequest.Key("org.codeaurora.qcamera3.iso_exp_priority.use_iso_value", Int::class.javaObjectType)

    // Qualcomm manual-exposure FPS limit flag.
    val QUIC_DISABLE_FPS_LIMITS: CaptureRequest.Key<Byte> =
        CaptureRequest.Key("org.quic.camera.manualExposure.disableFPSLimits", Byte::class.javaObjectType)

    // Motorola client-app hint.
    val MOTO_IS_MOTCAMERA2: CaptureRequest.Key<Byte> =
        CaptureRequest.Key("com.lenovo.moto.clientapp.is_motcamera2", Byte::class.javaObjectType)

    /** Sets a vendor key on the builder, returning true on success. */
    fun <T> trySet(builder: CaptureRequest.Builder, key: CaptureRequest.Key<T>, value: T): Boolean =
        try {
            // Only IllegalArgumentException is turned into false; any other exception from set
            // propagates.
            builder.set(key, value)
            true
        } catch (e: IllegalArgumentException) {
            false
        }

    /** Reads a vendor result key, or null if the device does not report it. */
    fun <T : Any> tryGet(result: CaptureResult, key: CaptureResult.Key<T>): T? =
        try {
            // Returns null both when the device does not report the key and when get throws
            // IllegalArgumentException.
            result.get(key)
        } catch (e: IllegalArgumentException) {
            null
        }

    /** Reads a vendor static characteristic, or null if absent. */
    fun <T : Any> tryGet(chars: CameraCharacteristics, key: CameraCharacteristics.Key<T>): T? =
        try {
            // Like the result overload: an absent or rejected characteristic becomes null.
            chars.get(key)
        } catch (e: IllegalArgumentException) {
            null
        }
}
