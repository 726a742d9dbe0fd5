package mg.dot.pelvoro.ui

import androidx.compose.material3.DrawerState

// Fonction suspend pour ouvrir le drawer
suspend fun openDrawer(
    drawerState: DrawerState
) {
    // Suspends until the drawer's opening animation completes.
    drawerState.open()
}
