package com.quaterel.ui

import com.quaterel.core.Session

/**
 * One group of sessions, with key and title kept as given.
 */
private class Month(val key: String, val title: String, val list: List<Session>)
