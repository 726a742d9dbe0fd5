/*
 * Returns a new JVMPlatform on each call, so greetings report Java.
 */
package mg.dot.pelvoro

fun getPlatform(): Platform = JVMPlatform()
