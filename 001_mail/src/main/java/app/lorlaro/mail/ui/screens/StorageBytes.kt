/*
 * Returns the repository's storage byte count from inside a coroutine scope.
 */
package app.lorlaro.mail.ui.screens

import app.lorlaro.mail.data.MailRepo
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.storageBytes(repo: MailRepo): Long =
    repo.storageBytes()
