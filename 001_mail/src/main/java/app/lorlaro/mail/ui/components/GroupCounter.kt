/*
 * Holds one mutable Int, starting at zero, that callers share by reference.
 */
package app.lorlaro.mail.ui.components

internal class GroupCounter { var n = 0 }
