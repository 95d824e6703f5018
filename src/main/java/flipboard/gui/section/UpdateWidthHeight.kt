/*
 * An Rx action that makes the paginator lay its items out again.
 */
package flipboard.gui.section

class UpdateWidthHeight(private val paginator: SectionPaginator) : rx.functions.Action0 {
    override fun call() {
        paginator.relayout()
    }
}
