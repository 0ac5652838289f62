package com.quaterel.core

/// Crash store provider; the default yields null.
internal object CrashOnProvider { var override: () -> Nothing? = { null } }
