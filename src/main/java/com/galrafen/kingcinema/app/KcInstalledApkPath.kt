/*
 * Finds the installed base.apk path for a package from memory-map text, a list of open file paths
 * and a reported path. Paths from the maps text and the open files are collected and deduplicated;
 * exactly one match is returned, more than one yields null. Only when neither source matches is
 * the reported path accepted, and only if it passes the same check.
 */
package com.galrafen.kingcinema.app

import java.util.regex.Pattern

internal object KcInstalledApkPath {

    fun resolve(
        packageName: String,
        maps: String,
        openFiles: List<String>,
        reported: String,
    ): String? {
        // Requires dotted identifier segments, at least two, else null.
        if (!Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+").matches(packageName)) {
            return null
        }
        val packagePrefix = Pattern.quote(packageName)
        // Matches, for example, "/data/app/com.a.b-Xy1==/base.apk", with the optional dash suffix
        // after the package directory.
        val installedRegex = Regex(
            "(?:^|/)" + packagePrefix +
                "(?:-[A-Za-z0-9_+=.-]+)?/base\\.apk$",
        )
        val candidates = linkedSetOf<String>()
        // The sixth whitespace field is the mapped path; limit 6 keeps any spaces inside it.
        maps.lineSequence().forEach { line ->
            line.trim().split(Regex("\\s+"), limit = 6).getOrNull(5)
                ?.takeIf { it.isInstalledPath(installedRegex) }
                ?.let(candidates::add)
        }
        openFiles.forEach { openFile ->
            if (openFile.isInstalledPath(installedRegex)) {
                candidates += openFile
            }
        }

        // Ambiguous: more than one installed APK path was seen.
        if (candidates.size > 1) {
            return null
        }
        candidates.singleOrNull()?.let { return it }
        return reported.takeIf { it.isInstalledPath(installedRegex) }
    }

    private fun String.isInstalledPath(installedRegex: Regex): Boolean {
        // Rejects "..", control characters and any location outside /data/app/ or
        // /mnt/expand/<id>/app/.
        return !contains("..") && all { it.code >= 32 } && installedRegex.containsMatchIn(this) &&
            (startsWith("/data/app/") ||
                Pattern.compile("^/mnt/expand/[A-Za-z0-9-]+/app/").matcher(this).find())
    }
}
