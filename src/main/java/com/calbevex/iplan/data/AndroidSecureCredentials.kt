package com.calbevex.iplan.data

import android.app.Application
import java.io.File
import uniffi.iplan_core_ffi.CoreFailure
import uniffi.iplan_core_ffi.SecureCredentials

/**
 * The credential the native cloud keeps per environment, one file each under noBackupFilesDir, so
 * it stays on this device and is left out of backups and device transfers.
 */
class AndroidSecureCredentials(application: Application) : SecureCredentials {
    private val directory = application.noBackupFilesDir.resolve("credentials")

    private fun file(environment: String) = File(directory, environment)

    @Synchronized
    override fun load(environment: String): String? = checked {
        file(environment).takeIf { it.isFile }?.readText()
    }

    /**
     * Written to a temporary file and renamed over the old one, so a crash never leaves half a
     * credential.
     */
    @Synchronized
    override fun save(environment: String, value: String) = checked {
        directory.mkdirs()
        val temporary = File(directory, "$environment.tmp")
        temporary.writeText(value)
        check(temporary.renameTo(file(environment)))
    }

    private fun <T> checked(operation: () -> T): T = try { operation() } catch (_: Exception) {
        throw CoreFailure.Storage("无法读写本机登录凭据")
    }
}
