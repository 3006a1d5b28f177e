/*
 * Holds a mutable text value and an integer offset, starting empty and 0.
 */
package com.sydalio.avldelivery.model

class Term {

    var offset: Int = 0

    var value: String = ""

}
