package flipboard.gui.section

import flipboard.util.Log2

/** The section screen's log. */
val sectionLog: Log2 = Log2.create("section")
