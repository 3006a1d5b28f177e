/*
 * Holds a list of place predictions, which starts empty and mutable, together with a status
 * string.
 */
package com.sydalio.avldelivery.model

class GoogleMapPlaceClass
{
    var predictions = mutableListOf<Prediction>()
    var status : String ? = ""
}
