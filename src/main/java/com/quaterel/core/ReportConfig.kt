/*
 * Holds one constant base URL string and nothing else.
 */
package com.quaterel.core

object ReportConfig {
    const val base = "https://reports.example"
}
