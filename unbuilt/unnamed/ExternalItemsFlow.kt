/*
 * Wraps the upstream flow so that each collection passes every emitted list through
 * ExternalItemsFlowCollector before the caller's collector receives it.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import mg.dot.pelvoro.data.DrawerItem

class ExternalItemsFlow(
    private val upstream: Flow<List<DrawerItem>>
) : Flow<List<DrawerItem>> {
    override suspend fun collect(collector: FlowCollector<List<DrawerItem>>) {
        upstream.collect(ExternalItemsFlowCollector(collector))
    }
}
