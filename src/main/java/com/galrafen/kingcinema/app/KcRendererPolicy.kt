package com.galrafen.kingcinema.app

/**
 * Chooses the Flutter renderer backend before the engine starts. Impeller on Vulkan needs Android
 * 10 (API 29) or newer with Vulkan 1.1 reported; an emulated GPU, whose Vulkan and GLES drivers are
 * translation layers, gets Skia; every other device gets Impeller on OpenGL ES.
 */
internal object KcRendererPolicy {
    enum class Backend(private val switches: List<String>) {
        VULKAN(listOf("--enable-impeller=true", "--impeller-backend=vulkan")),
        OPENGLES(listOf("--enable-impeller=true", "--impeller-backend=opengles")),
        SKIA(listOf("--enable-impeller=false"));

        /** The caller's switches, less any renderer switch of theirs, followed by this backend's. */
        fun initializationArgs(args: Array<out String>?): Array<String> {
            val kept = args.orEmpty().filterNot {
                it.startsWith("--enable-impeller") || it.startsWith("--impeller-backend")
            }
            return (kept + switches).toTypedArray()
        }
    }

    private const val MIN_VULKAN_SDK = 29

    fun select(sdkInt: Int, hasRuntimeVulkan: Boolean, emulatedGpu: Boolean): Backend = when {
        emulatedGpu -> Backend.SKIA
        sdkInt >= MIN_VULKAN_SDK && hasRuntimeVulkan -> Backend.VULKAN
        else -> Backend.OPENGLES
    }

    fun isEmulatedGpu(fingerprint: String, hardware: String, model: String): Boolean =
        fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            hardware == "goldfish" ||
            hardware == "ranchu" ||
            model.contains("Emulator") ||
            model.contains("Android SDK built for")
}
