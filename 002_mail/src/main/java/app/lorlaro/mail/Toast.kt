package app.lorlaro.mail

/**
 * The key defaults to System.nanoTime(), so two toasts with the same message still differ and
 * compare unequal.
 */
data class Toast(
    val message: String,
    val undo: (() -> Unit)? = null,
    val key: Long = System.nanoTime(),
    // Time at which the undo window closes; null when there's no countdown.
    val countdownTo: Long? = null,
    // Label of the undo button.
    val undoLabel: String = "Undo"
)
