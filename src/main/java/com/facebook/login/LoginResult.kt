package com.facebook.login

import com.facebook.AccessToken
import com.facebook.AuthenticationToken

/**
 * This class represents the result for Facebook login.
 *
 * @property accessToken The new access token.
 * @property recentlyGrantedPermissions The permissions which have been recently granted.
 * @property recentlyDeniedPermissions The permissions which have been recently declined.
 */
data class LoginResult @JvmOverloads constructor(
    val accessToken: AccessToken,
    val authenticationToken: AuthenticationToken? = null,
    val recentlyGrantedPermissions: Set<String>,
    val recentlyDeniedPermissions: Set<String>
)
