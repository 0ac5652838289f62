package com.quaterel.core

/** One check result. */
class CheckItem(val title: String, val ok: Boolean, val detail: String)
