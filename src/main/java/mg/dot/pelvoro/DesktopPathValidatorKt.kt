/*
 * Returns a new DesktopPathValidator on each call for desktop path checks.
 */
package mg.dot.pelvoro

fun getPathValidator(): PathValidator {
    return DesktopPathValidator()
}
