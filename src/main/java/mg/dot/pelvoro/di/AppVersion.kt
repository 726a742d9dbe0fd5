/*
 * Formats a version label from JVM system properties, defaulting when unset.
 */
package mg.dot.pelvoro.di

import androidx.compose.runtime.Composable

@Composable
fun rememberAppVersion(): String {
    val version = System.getProperty("app.version") ?: "0.0.0"
    val build = System.getProperty("app.build") ?: "0"
    // With neither property set, this yields "0.0.0 (build 0)".
    return "$version (build $build)"
}
