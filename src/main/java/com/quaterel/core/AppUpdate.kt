/*
 * Holds an available update's version string and its url.
 */
package com.quaterel.core

data class AppUpdate(val version: String, val url: String)
