/*
 * A mutable record pairing an id and name with numeric values and two text tags.
 */
package com.sydalio.avldelivery.model

class KeyValuePairs(keyid: Long, keyname: String, keyvalue: Double) {
    var keyName: String = ""
    var keyValue: Double = 0.toDouble()
    var keyValue2: Double = 0.toDouble()
    var keyTag1: String = ""
    var keyTag2: String = ""
    var keyId: Long = 0
    /**
     * keyValue2 and both tags stay at their defaults until set.
     */
    init {
        this.keyId = keyid
        this.keyName = keyname
        this.keyValue = keyvalue

    }
}
