/*
 * Pairs a non-null token string with a non-null email string.
 */
package com.norbebex.shell

data class AuthResult(
    val token: String,
    val email: String,
)
