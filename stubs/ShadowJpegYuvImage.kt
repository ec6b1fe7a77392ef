/*
 * Stands in for YuvImage's JNI half (android_graphics_YuvImage): a shadow of android.graphics.YuvImage
 * that binds its native methods to Robolectric's native runtime, so compressToJpeg runs the real
 * libjpeg encoder and writes a real JPEG.
 */
package com.prinonex.hunter.stubs

import android.graphics.YuvImage
import org.robolectric.annotation.Implements

@Implements(value = YuvImage::class, callNativeMethodsByDefault = true)
class ShadowJpegYuvImage
