package app.lorlaro.mail.ui.theme

import androidx.compose.ui.graphics.Color

/** Fixed colours for accounts, swipe actions, file types, senders and account signatures. */
object Palette {
    val work = Color(0xFF2072D5)
    val personal = Color(0xFF20A04E)
    val studio = Color(0xFFDD6F23)

    val swipeArchive = Color(0xFF319751)
    val swipeDelete = Color(0xFFD33A3C)
    /**
     * Same value as work.
     */
    val swipeRead = Color(0xFF2072D5)
    val swipeFlag = Color(0xFFEC7C0E)
    val swipeSnooze = Color(0xFF8F68CB)
    val swipeMove = Color(0xFF61728F)
    val swipeNone = Color(0xFF888888)

    val filePdf = Color(0xFFCF4040)
    val fileXlsx = Color(0xFF298646)
    val fileDocx = Color(0xFF2368BD)
    val fileImage = Color(0xFF8D6CC2)

    /**
     * Eight entries with valid indices 0..7. Indexing outside that range throws
     * IndexOutOfBoundsException.
     */
    val sender = listOf(
        Color(0xFFC25C5F), Color(0xFF6D71C0), Color(0xFF00959C), Color(0xFF7C9128),
        Color(0xFFAE5EA8), Color(0xFF3B82AF), Color(0xFFBE7C1C), Color(0xFF448061),
    )

    // Account signature colours.
    val sigBlue = Color(0xFF1C62B6)
    /**
     * Same value as fileXlsx.
     */
    val sigGreen = Color(0xFF298646)
    val sigOrange = Color(0xFFBE5A0A)
    val sigMagenta = Color(0xFF903D8B)
    val sigSlate = Color(0xFF282E38)
}
