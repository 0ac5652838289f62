package com.quaterel.core

import java.text.NumberFormat

/** Money in the phone's currency ("$12.50"). */
fun fmtMoney(v: Double): String = NumberFormat.getCurrencyInstance().format(v)
