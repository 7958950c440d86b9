/*
 * Maps wrapper names to enum values, and rejects any unknown name.
 */
package com.misatix.mtga

enum class WrapperType(val internalVal: String) {
	None("None"),
	GZip("Gzip");
	
	companion object {
		fun fromString(value: String): WrapperType {
			// The match is exact and case-sensitive, so "Gzip" gives GZip while "GZip" throws.
			val wrapperType = values().firstOrNull { it.internalVal == value }
			if (wrapperType == null) throw Exception("Use of unsupported wrapper type on android $value")
			return wrapperType
		}
	}
}
