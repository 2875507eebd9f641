package app.lorlaro.mail.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.lorlaro.mail.AppInfo
import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.TestMail
import app.lorlaro.mail.data.Db
import app.lorlaro.mail.data.MailRepo
import app.lorlaro.mail.data.Platform
import app.lorlaro.mail.data.Rule
import app.lorlaro.mail.data.SigLayout
import app.lorlaro.mail.data.Signature
import app.lorlaro.mail.mail.Discovered
import app.lorlaro.mail.mail.MailClient
import app.lorlaro.mail.mail.Secrets
import app.lorlaro.mail.ui.LorlaroApp
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Backup screen on a repo built as the program builds it, against a real IMAP/SMTP server. */
@OptIn(ExperimentalTestApi::class)
class BackupTest {
    private val server = TestMail.start()
    /** Where the save dialog writes and what the open dialog reads. */
    private val file = File(Files.createTempDirectory("out").toFile(), "backup.json")
    /** The program shown in the window. */
    private val shown = mutableStateOf<AppState?>(null)

    @After
    fun stop() = server.stop()

    /** A repo over a new data folder, as the program builds it. */
    private fun repo(): MailRepo {
        val home = Files.createTempDirectory("home").toFile()
        val secrets = Secrets(home)
        val cache = File(home, "cache")
        return MailRepo(Db(File(home, "mail.db")), secrets, MailClient(secrets, cache), cache, null, object : Platform {})
            .apply { runBlocking(Dispatchers.Main) { load() } }
    }

    /** One account signed in as the account screen does, with a signature, a rule and a changed setting. */
    private fun signedIn(): MailRepo = repo().apply {
        val t = TestMail.account(server)
        val d = Discovered(t.imap, t.smtp, null, source = "test")
        runBlocking(Dispatchers.Main) { addAccount(t.email, "Me", d, verify(d, "secret").getOrThrow().imap, "secret") }
        signatures += Signature("s1", "Work", SigLayout.Minimal, text = "Regards"); saveSignatures()
        rules += Rule("r1", "News", accountId = accounts.single().id, value = "news@example.org"); saveRules()
        updateSettings { it.copy(previewLines = 3) }
    }

    /** The program at the Backup screen on [repo]; the file dialogs write and read [file]. */
    private fun app(repo: MailRepo) = AppState(CoroutineScope(Dispatchers.Unconfined), repo, listOf(Screen.Backup)).apply {
        val cache = Files.createTempDirectory("cache").toFile()
        cacheDir = { cache }
        saveFileAs = { f, _ -> f.copyTo(file, overwrite = true) }
        openTextFile = { it(file.readText()) }
    }

    /** Shows [app] in the window. */
    private fun ComposeUiTest.show(app: AppState): AppState {
        if (shown.value == null) setContent { shown.value?.let { LorlaroApp(it) } }
        shown.value = app
        waitForIdle()
        return app
    }

    /** "Back up with passwords": [first] as the passphrase, then [again] when it asks once more. */
    private fun ComposeUiTest.withPassphrase(first: String, again: String? = null) {
        onNodeWithText("Back up with passwords").performClick()
        waitForIdle()
        type("At least 8 characters", first)
        if (again != null) type("Passphrase", again)
    }

    /** Types [text] into the open text sheet, whose field is labelled [label], and saves it. */
    private fun ComposeUiTest.type(label: String, text: String) {
        onNodeWithTag(label).performTextInput(text)
        onNodeWithText("Save").performClick()
        waitForIdle()
    }

    /** Waits for [app]'s toast to say [msg], failing with what it said last, and dismisses it. */
    private fun ComposeUiTest.toast(app: AppState, msg: String) {
        runCatching { waitUntil(timeoutMillis = 20_000) { app.toast?.message == msg } }
        assertEquals(msg, app.toast?.message)
        app.dismissToast()
    }

    /** Restores [file] on a new data folder through its Backup screen; [pass] answers the passphrase question. */
    private fun ComposeUiTest.restored(pass: String?): MailRepo {
        val repo = repo()
        val app = app(repo)
        show(app)
        onNodeWithText("Restore from a file").performClick()
        waitForIdle()
        if (pass != null) type("The one chosen for this backup", pass)
        toast(app, "Restored 1 account(s).")
        assertEquals(listOf("Work"), repo.signatures.map { it.label })
        assertEquals(listOf(repo.accounts.single().id), repo.rules.map { it.accountId })
        assertEquals(3, repo.settings.previewLines)
        return repo
    }

    @Test
    fun aSealedBackupGoesToTheFileAndBackWithItsPassword() = runComposeUiTest {
        show(app(signedIn()))
        withPassphrase("correct horse", "correct horse")
        waitUntil(timeoutMillis = 20_000) { file.exists() }
        val repo = restored("correct horse")
        runBlocking(Dispatchers.Main) { repo.syncAll() }
        assertNull(repo.accounts.single().syncError)
    }

    @Test
    fun aBackupWithoutPasswordsRestoresEverythingButThePassword() = runComposeUiTest {
        show(app(signedIn()))
        onNodeWithText("Back up without passwords").performClick()
        waitUntil(timeoutMillis = 20_000) { file.exists() }
        assertEquals("Restored from a backup. Enter the password to start syncing.", restored(null).accounts.single().syncError)
    }

    @Test
    fun shortOrDifferentPassphrasesAndAWrongOneAreRefused() = runComposeUiTest {
        val app = show(app(signedIn()))
        withPassphrase("seven77")
        toast(app, "Use at least 8 characters.")
        withPassphrase("correct horse", "correct horsf")
        toast(app, "The passphrases don't match.")
        assertTrue(!file.exists())
        file.writeText(app.repo.backup("correct horse"))
        val other = show(app(repo()))
        onNodeWithText("Restore from a file").performClick()
        waitForIdle()
        type("The one chosen for this backup", "wrong horse")
        toast(other, "Wrong passphrase, or the file is damaged.")
        assertTrue(other.repo.accounts.isEmpty())
    }

    @Test
    fun theCopyKeptInTheMailboxIsSavedOnTheServerAndRemoved() = runComposeUiTest {
        val app = show(app(signedIn()))
        val folder = { server.managers.imapHostManager.getFolder(server.userManager.getUserByEmail("me@localhost"), "Lorlaro") }
        onNodeWithText("Save a copy in your mailbox").performClick()
        waitForIdle()
        type("At least 8 characters. You'll need it on the new ${AppInfo.device}.", "mailbox pass")
        type("Passphrase", "mailbox pass")
        toast(app, "Settings saved in me@localhost")
        assertEquals(1, folder()!!.messageCount)
        onNodeWithText("Saved in me@localhost").assertExists()
        onNodeWithText("Remove the copy").performClick()
        waitForIdle()
        onNodeWithText("Remove").performClick()
        toast(app, "Removed")
        assertNull(folder())
        onNodeWithText("Save a copy in your mailbox").assertExists()
    }
}
