package app.lorlaro.mail.desktop

import app.lorlaro.mail.data.MailRepo

/**
 * Reads the provider at call time, so sync uses the current repo.
 */
internal suspend fun syncAllRepo(repoProvider: () -> MailRepo) = repoProvider().syncAll()
