/*
 * Holds a list of sessions together with a key and title.
 */
package com.quaterel.ui

import com.quaterel.core.Session

internal class Month(val key: String, val title: String, val list: List<Session>)
