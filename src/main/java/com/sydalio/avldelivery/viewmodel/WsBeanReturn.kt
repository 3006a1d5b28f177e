package com.sydalio.avldelivery.viewmodel

/**
 * A value of a web service's reply map, as Gson builds it (String, Double, list or map).
 */
typealias WsBeanReturn = Any
