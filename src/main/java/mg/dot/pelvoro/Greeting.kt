/*
 * Builds a greeting line naming the platform that getPlatform reports.
 */
package mg.dot.pelvoro

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
