package com.quaterel.ui

/** One release's notes. */
class ChangeEntry(val version: String, val title: String, val date: String?, val items: List<String>)
