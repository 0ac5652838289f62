/*
 * Three prompt kinds: after a hit, a missed lap, or stopped.
 */
package com.quaterel.core

enum class PromptKind { AFTER_HIT, MISSED_LAP, STOPPED }
