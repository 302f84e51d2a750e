package views

/**
 * A screen that ApiErrorHandler reports to: it logs out on an auth error and tells the user the
 * account has no access.
 */
interface ApiErrorView {
    fun logout() {}

    fun displayUnathorized() {}
}

/**
 * A screen that also shows error messages itself; by default a message goes to showError.
 */
interface ApiErrorMessageView : ApiErrorView {
    fun displayMessage(message: String) = showError(message)

    fun showError(error: String)

    fun onDismiss()

    fun closeScreen()
}
