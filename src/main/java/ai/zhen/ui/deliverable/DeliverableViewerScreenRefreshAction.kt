/*
 * Adapts the view model's refresh call into a no-argument function value.
 */
package ai.zhen.ui.deliverable

private class DeliverableViewerScreenRefreshAction(
    private val viewModel: DeliverableViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
