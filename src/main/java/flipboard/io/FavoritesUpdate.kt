package flipboard.io

import flipboard.service.Section

/**
* Update events broadcast when the favorites change.
*/
sealed class FavoritesUpdate {
    /**
     * Emitted by SectionFavorites after a load that found nothing stored.
     */
    class Loaded(val sectionList: List<Section>) : FavoritesUpdate()

    class Added(val remoteId: String) : FavoritesUpdate()

    class Removed(val remoteId: String) : FavoritesUpdate()
}
