/*
 * Holds one saved login: a phone number and its password.
 */
package ir.dalvevo.app

data class LoginCredential(val phoneNumber: String, val password: String)
