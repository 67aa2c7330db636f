/*
 * Accepts at most four rewrites, each source 1 to 64 and each target 0 to 64 characters of
 * letters, digits, underscore, dot or hyphen, rejecting . or .. as a source and .. as a target.
 */
package app.media.proxy

object TopPathRewriteValidator {
    @JvmStatic
    fun validateTopPathRewrites(rewrites: Map<String, String>) {
        if (rewrites.size > 4) {
            throw IllegalArgumentException("invalid_top_path_rewrites")
        }
        for ((from, to) in rewrites) {
            if (!from.matches(Regex("[A-Za-z0-9_.-]{1,64}")) || !to.matches(Regex("[A-Za-z0-9_.-]{0,64}")) || from == "." || from == ".." || to == "..") {
                throw IllegalArgumentException("invalid_top_path_rewrite")
            }
        }
    }
}
