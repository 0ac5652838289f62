/*
 * Declares four message kinds as plain enum constants carrying no data.
 */
package com.quaterel.core

enum class MessageKind {
    REAL,
    QUICK_TEST,
    TEST_RUN,
    ALL_CLEAR,
}
