/*
 * Holds a description, ids, a reference, matched substrings, terms and type strings, with empty
 * defaults.
 */
package com.sydalio.avldelivery.model

class Prediction {
    var description: String = ""
    var id: String? = ""
    var matched_substrings: List<MatchedSubstring> = ArrayList()
    var place_id: String = ""
    var reference: String? = ""
    var terms: List<Term> = ArrayList()
    var types: List<String> = ArrayList()
}
