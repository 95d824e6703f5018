/*
 * One logger named "section", shared at top level in this package.
 */
package flipboard.gui.section

val sectionLog = flipboard.util.Log2.create("section")
