/*
 * Defines a shared "toc" logger, created under Log2.root.
 */
package flipboard.gui.personal

import flipboard.util.Log2

val tocLog = Log2.create(Log2.root, "toc")
