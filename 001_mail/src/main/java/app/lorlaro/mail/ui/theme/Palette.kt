package app.lorlaro.mail.ui.theme

import androidx.compose.ui.graphics.Color

/** Fixed colours for accounts, swipe actions, file types, senders and account signatures. */
object Palette {
    val Work = Color(0xFF2072D5)
    val Personal = Color(0xFF20A04E)
    val Studio = Color(0xFFDD6F23)

    val SwipeArchive = Color(0xFF319751)
    val SwipeDelete = Color(0xFFD33A3C)
    /**
     * Same value as Work.
     */
    val SwipeRead = Color(0xFF2072D5)
    val SwipeFlag = Color(0xFFEC7C0E)
    val SwipeSnooze = Color(0xFF8F68CB)
    val SwipeMove = Color(0xFF61728F)
    val SwipeNone = Color(0xFF888888)

    val FilePdf = Color(0xFFCF4040)
    val FileXlsx = Color(0xFF298646)
    val FileDocx = Color(0xFF2368BD)
    val FileImage = Color(0xFF8D6CC2)

    /**
     * Eight entries with valid indices 0..7. Indexing outside that range throws
     * IndexOutOfBoundsException.
     */
    val Sender = listOf(
        Color(0xFFC25C5F), Color(0xFF6D71C0), Color(0xFF00959C), Color(0xFF7C9128),
        Color(0xFFAE5EA8), Color(0xFF3B82AF), Color(0xFFBE7C1C), Color(0xFF448061),
    )

    // Account signature colours.
    val SigBlue = Color(0xFF1C62B6)
    /**
     * Same value as FileXlsx.
     */
    val SigGreen = Color(0xFF298646)
    val SigOrange = Color(0xFFBE5A0A)
    val SigMagenta = Color(0xFF903D8B)
    val SigSlate = Color(0xFF282E38)
}
