package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskDistance

/**
 * Captures List<DeliveryTaskDistance> for Gson, which a plain class literal would lose.
 * Declared as List, so Gson picks the concrete list class.
 */
class DeliveryTaskDistanceListType : TypeToken<List<DeliveryTaskDistance>>() {
}
