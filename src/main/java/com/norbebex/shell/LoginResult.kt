/*
 * Login outcome: loading for one auth mode, success, or error.
 */
package com.norbebex.shell

sealed interface LoginResult {
    data class Loading(val mode: AuthMode) : LoginResult
    data class Success(val message: String) : LoginResult
    data class Error(val message: String) : LoginResult
}
