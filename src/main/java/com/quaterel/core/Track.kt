/*
 * Holds a track's id, name and optional start line, and converts it to and from a JSON map.
 */
package com.quaterel.core

data class Track(val id: String, val name: String, val line: StartLine? = null) { val hasLine get() = line != null
fun toJson() = jsonOf("id" to id,"name" to name,"line" to line?.toJson())
companion object { fun fromJson(m: Map<String,Any?>): Track? {
// A map without an id yields null; a missing name falls back to "Track".
val id = str(m,"id") ?: return null
val line = obj(m,"line")?.let{StartLine.fromJson(it)}
val name = str(m,"name") ?: "Track"
return Track(id,name,line)
}}

}
