/*
 * Registers the push token off the main thread and shows any failure as a status message instead
 * of throwing.
 */
package com.example.vkcontactcenter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RegisterFcmTokenCoroutine(
    private val activity: MainActivity,
    private val token: String
) {
    suspend operator fun invoke() {
        runCatching {
            // Only the network call runs on the IO dispatcher; the status update afterwards
            // resumes in the caller's context.
            withContext(Dispatchers.IO) {
                RegisterPushTokenBlock(activity, token)()
            }
        }.onFailure { error ->
            activity.status("Push пока не зарегистрирован: ${error.message ?: "ошибка сервера"}")
        }
    }
}
