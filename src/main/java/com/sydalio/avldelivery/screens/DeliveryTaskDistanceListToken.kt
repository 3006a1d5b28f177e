/*
 * Gson type token that keeps the ArrayList<DeliveryTaskDistance> element type through erasure.
 */
package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken

class DeliveryTaskDistanceListToken : TypeToken<ArrayList<com.sydalio.avldelivery.model.DeliveryTaskDistance>>()
