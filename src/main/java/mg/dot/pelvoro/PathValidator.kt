/*
 * Lets each platform decide which file paths count as restricted.
 */
package mg.dot.pelvoro

interface PathValidator {
    fun isRestrictedPath(path: String): Boolean
}
