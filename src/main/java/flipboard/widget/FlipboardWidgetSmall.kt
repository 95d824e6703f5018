package flipboard.widget

/** The small home-screen widget: the same views as the medium one, picked by the widget's size. */
class FlipboardWidgetSmall : FlipboardWidgetMedium()
