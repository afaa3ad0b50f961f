/*
 * Enumerates exactly two authentication modes: Login and Register.
 */
package com.norbebex.shell

enum class AuthMode { Login, Register }
