package app.lorlaro.mail.desktop

import app.lorlaro.mail.data.MailRepo

import kotlin.jvm.internal.Ref

/** Sync every account. */
suspend fun syncAllRepo(repoRef: Ref.ObjectRef<MailRepo>) { repoRef.repo().syncAll() }

/**
 * Reads the provider at call time, so sync uses the current repo.
 */
internal suspend fun syncAllRepo(repoProvider: () -> MailRepo) = repoProvider().syncAll()

// Reads the late-assigned repo, failing like an unset lateinit property.
internal fun Ref.ObjectRef<MailRepo>.repo(): MailRepo =
    element ?: throw UninitializedPropertyAccessException("lateinit property repo has not been initialized")
