/*
 * Holds an Int id, an Int Valid value and a LastCheckedDate string.
 */
package com.sydalio.avldelivery.model

class ValidateMobile {
    var Id: Int =0
    var Valid: Int =0
    var LastCheckedDate : String = ""
}
