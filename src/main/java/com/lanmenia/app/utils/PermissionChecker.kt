/*
 * Checks permissions via ContextCompat: one is held only when its check returns
 * PERMISSION_GRANTED, and a list needs every member held, so an empty list passes.
 */
package com.lanmenia.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

object PermissionChecker {

    fun hasPermission(permission: String, context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    fun hasPermissions(permissions: List<String>, context: Context): Boolean =
        permissions.all { hasPermission(it, context) }
}
