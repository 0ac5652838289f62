package com.quaterel.core

// Single place the store is bound.
object Db { lateinit var store: KeyValueStore; fun init(s: KeyValueStore) { store = s } }
