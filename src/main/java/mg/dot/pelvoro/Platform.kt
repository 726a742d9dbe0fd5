/*
 * Exposes a readable platform name, which the greeting text uses.
 */
package mg.dot.pelvoro

interface Platform {
    val name: String
}
