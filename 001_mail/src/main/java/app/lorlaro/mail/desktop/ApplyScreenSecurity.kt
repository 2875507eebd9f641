package app.lorlaro.mail.desktop

import androidx.compose.ui.window.FrameWindowScope

import app.lorlaro.mail.data.MailRepo

import kotlin.jvm.internal.Ref

// Applies the secure-screen setting to the main window, excluding it from screen capture.
suspend fun applyScreenSecurity(windowScope: FrameWindowScope, repoRef: Ref.ObjectRef<MailRepo>) {
        // Throws if the repo has not been assigned yet, so call this only after main() sets it.
        WinSystem.excludeFromCapture(windowScope.window, repoRef.repo().settings.secureScreen)
}
