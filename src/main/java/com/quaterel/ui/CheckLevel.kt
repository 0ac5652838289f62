/*
 * Three check levels, declared in the order GOOD, WARN, INFO.
 */
package com.quaterel.ui

enum class CheckLevel { GOOD, WARN, INFO }
