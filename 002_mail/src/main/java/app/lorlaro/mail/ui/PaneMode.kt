/*
 * Three layout modes: one pane, side-by-side split, or a tabletop arrangement.
 */
package app.lorlaro.mail.ui

enum class PaneMode { Single, Split, Tabletop }
