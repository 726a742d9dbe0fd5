/*
 * Reports the platform name as "Java" followed by the running JVM's version property.
 */
package mg.dot.pelvoro

class JVMPlatform : Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
