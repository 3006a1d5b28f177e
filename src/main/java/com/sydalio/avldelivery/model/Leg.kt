/*
 * Holds a distance as a map from string keys to untyped values.
 */
package com.sydalio.avldelivery.model

class Leg {
    var distance: Map<String, Any> = HashMap()
}
