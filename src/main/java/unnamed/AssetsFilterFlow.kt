package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import mg.dot.pelvoro.data.DrawerItem

class AssetsFilterFlow(private val upstream: Flow<List<DrawerItem>>) : Flow<List<DrawerItem>> {
    override suspend fun collect(collector: FlowCollector<List<DrawerItem>>) {
        upstream.collect(AssetsFilterCollector(collector))
    }

}
