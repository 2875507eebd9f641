package app.lorlaro.mail.desktop

import app.lorlaro.mail.AppState
import app.lorlaro.mail.Screen
import app.lorlaro.mail.data.MailRepo

import kotlin.jvm.internal.Ref

suspend fun syncOnStart(
    repoRef: Ref.ObjectRef<MailRepo>,
    app: AppState,
    mailtoArg: String?,
    updates: DesktopUpdates,
) {
        // Returns before any screen is set, so an unloaded repo leaves the app without a root
        // screen.
        if (!repoRef.repo().loaded) {
            // Nothing to start until the repo has loaded.
            return
        }
        // Locked before the first screen shows; skipped on macOS.
        if (repoRef.repo().settings.appLock && !Os.mac) app.locked = true
        // With no accounts the welcome screen is shown instead of the inbox.
        app.root(if (repoRef.repo().accounts.isEmpty()) Screen.Welcome else Screen.Inbox())
        mailtoArg?.let { app.openMailto(it) }
        // Open a mailto that was queued before startup finished.
        pendingMailto?.also { pendingMailto = null }?.let { app.openMailto(it) }
        updates.start()
        // Sync is skipped when there are no accounts; update checks start regardless.
        if (repoRef.repo().accounts.isNotEmpty()) repoRef.repo().syncAll()
}
