package app.logging

import timber.log.Timber

/** The app's logger: every call goes to Timber, and so to the planted trees (RemoteLogTree among them). */
object AppLogger {
    val logger: AppLogger get() = this

    fun log(message: String, vararg args: Any?) = Timber.d(message, *args)
    fun d(message: String, vararg args: Any?) = Timber.d(message, *args)
    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)
    fun info(message: String, vararg args: Any?) = Timber.i(message, *args)
    fun warn(message: String, vararg args: Any?) = Timber.w(message, *args)
    fun error(message: String, vararg args: Any?) = Timber.e(message, *args)
    fun error(t: Throwable?, message: String, vararg args: Any?) = Timber.e(t, message, *args)
    fun fatal(t: Throwable?, message: String, vararg args: Any?) = Timber.wtf(t, message, *args)
}
