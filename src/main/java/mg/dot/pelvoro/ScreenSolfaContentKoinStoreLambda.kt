/*
 * Returns Voyager's single ScreenModelStore for any key; the key goes unused.
 */
package mg.dot.pelvoro

import cafe.adriel.voyager.core.model.ScreenModelStore

object ScreenSolfaContentKoinStoreLambda : (String) -> ScreenModelStore {
    override fun invoke(key: String): ScreenModelStore = ScreenModelStore
}
