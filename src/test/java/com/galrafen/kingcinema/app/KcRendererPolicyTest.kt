/*
 * Checks KcRendererPolicy's choice of rendering backend from SDK level, runtime Vulkan support and
 * GPU emulation. It also checks how emulation is detected from three build strings, and how a
 * backend rewrites the engine's start switches.
 */
package com.galrafen.kingcinema.app

import com.galrafen.kingcinema.app.KcRendererPolicy.Backend
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KcRendererPolicyTest {
    @Test
    fun backendFollowsSdkVulkanAndEmulation() {
        // Vulkan needs SDK 29 or later and runtime Vulkan. SDK 28 or no Vulkan falls back to
        // OpenGL ES.
        assertEquals(Backend.VULKAN, KcRendererPolicy.select(29, hasRuntimeVulkan = true, emulatedGpu = false))
        assertEquals(Backend.OPENGLES, KcRendererPolicy.select(28, hasRuntimeVulkan = true, emulatedGpu = false))
        assertEquals(Backend.OPENGLES, KcRendererPolicy.select(35, hasRuntimeVulkan = false, emulatedGpu = false))
        // An emulated GPU gets Skia even when Vulkan is reported.
        assertEquals(Backend.SKIA, KcRendererPolicy.select(35, hasRuntimeVulkan = true, emulatedGpu = true))
    }

    @Test
    fun emulatedGpuIsToldFromBuildFields() {
        // Any one of the three fields can mark the device as emulated; the real-device strings do
        // not.
        assertTrue(KcRendererPolicy.isEmulatedGpu("generic_x86/sdk_gphone", "x86", "Pixel"))
        assertTrue(KcRendererPolicy.isEmulatedGpu("google/sdk", "ranchu", "Pixel"))
        assertTrue(KcRendererPolicy.isEmulatedGpu("google/sdk", "qcom", "Android SDK built for x86"))
        assertFalse(KcRendererPolicy.isEmulatedGpu("google/oriole/oriole:14", "oriole", "Pixel 6"))
    }

    @Test
    fun backendSwitchesReplaceTheCallersRendererSwitches() {
        // The caller's impeller switch is removed and the backend's own is appended. Unrelated
        // switches keep their order ahead of it.
        assertArrayEquals(
            arrayOf("--trace-startup", "--enable-impeller=false"),
            Backend.SKIA.initializationArgs(arrayOf("--enable-impeller=true", "--trace-startup")),
        )
        assertArrayEquals(
            arrayOf("--enable-impeller=true", "--impeller-backend=vulkan"),
            Backend.VULKAN.initializationArgs(null),
        )
    }
}
