/*
 * A pane content's role; PaneInfo treats List, Reader and Left as split roles.
 */
package app.lorlaro.mail.ui

enum class PaneRole { Single, List, Reader, Left, Top, Desk }
