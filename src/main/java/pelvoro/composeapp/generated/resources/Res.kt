/*
 * Res is the root object. Its nested objects are empty namespaces that the resource extension
 * properties attach to. readBytes and getUri prefix a relative path with the shared resource
 * directory.
 */
package pelvoro.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@Suppress("ConstPropertyName", "RedundantVisibilityModifier")
public object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/pelvoro.composeapp.generated.resources/" + path)

  @OptIn(InternalResourceApi::class)
  public fun getUri(path: String): String =
      getResourceUri("composeResources/pelvoro.composeapp.generated.resources/" + path)

  /**
   * Empty. Entries come from extension properties such as Res.drawable.icon.
   */
  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
