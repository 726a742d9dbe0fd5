/*
 * Suspends until the drawer state has finished opening the drawer.
 */
package mg.dot.pelvoro.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(
    drawerState: DrawerState
) {
    drawerState.open()
}
