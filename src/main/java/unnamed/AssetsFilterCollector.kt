package unnamed

import kotlinx.coroutines.flow.FlowCollector
import mg.dot.pelvoro.data.DrawerItem

class AssetsFilterCollector(private val collector: FlowCollector<List<DrawerItem>>) : FlowCollector<List<DrawerItem>> {
    override suspend fun emit(value: List<DrawerItem>) {
        collector.emit(value.filter { it.path.startsWith("assets://") })
    }

}
