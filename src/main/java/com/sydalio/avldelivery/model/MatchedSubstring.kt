/*
 * Holds an offset and a nullable length, both zero by default.
 */
package com.sydalio.avldelivery.model

class MatchedSubstring {

    var length: Int? = 0

    var offset: Int = 0

}
