package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskDistance

/**
 * Captures List<DeliveryTaskDistance> for Gson, which a plain class literal would lose.
 */
class DeliveryTaskDistanceListType : TypeToken<List<DeliveryTaskDistance>>() {
}
