package flipboard.gui.section

import rx.functions.Action0

/**
 * Lays the paginator's pages out again after its width or height changed.
 */
class UpdateWidthHeight(private val paginator: SectionPaginator) : Action0 {
    override fun call() {
        paginator.relayout()
    }
}
