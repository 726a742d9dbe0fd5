/*
 * Enters fullscreen only in landscape and never calls the controller with false.
 */
package mg.dot.pelvoro.ui

fun requestFullscreenIfLandscape(
    isAndroidLandscape: Boolean,
    fullscreenController: (Boolean) -> Unit
) {
    if (isAndroidLandscape) {
        fullscreenController(true)
    }
}
