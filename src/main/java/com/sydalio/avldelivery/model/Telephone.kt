/*
 * A serializable data class of a nullable code and number, with value-based equality.
 */
package com.sydalio.avldelivery.model

import java.io.Serializable

data class Telephone(var code: String?, var number: String?) : Serializable
