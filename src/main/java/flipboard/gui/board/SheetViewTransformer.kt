package flipboard.gui.board

import android.view.View
import flipboard.gui.PeekSheetLayout

/** Fades the sheet's content in as the sheet is pulled up. */
class SheetViewTransformer : PeekSheetLayout.ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, sheetView: View) {
        sheetView.alpha = if (maxTranslation <= 0f) 1f else Math.min(1f, translation / maxTranslation)
    }
}
