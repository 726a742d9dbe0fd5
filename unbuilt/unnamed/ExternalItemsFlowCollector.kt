package unnamed

import kotlinx.coroutines.flow.FlowCollector
import mg.dot.pelvoro.data.DrawerItem

class ExternalItemsFlowCollector(
    private val downstream: FlowCollector<List<DrawerItem>>
) : FlowCollector<List<DrawerItem>> {
    override suspend fun emit(value: List<DrawerItem>) {
        downstream.emit(value.filter { !it.path.startsWith("assets://") }.sortedWith(ExternalItemsDescendingComparator()))
    }
}
