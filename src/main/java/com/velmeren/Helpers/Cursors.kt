/*
 * Read cursor columns by name; an unknown name throws from getColumnIndexOrThrow.
 */
package com.velmeren.Helpers

import android.database.Cursor

fun Cursor.getString(columnName: String): String? = getString(getColumnIndexOrThrow(columnName))

fun Cursor.getLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

/**
 * Any nonzero integer reads as true.
 */
fun Cursor.getBool(columnName: String): Boolean = getInt(getColumnIndexOrThrow(columnName)) != 0
