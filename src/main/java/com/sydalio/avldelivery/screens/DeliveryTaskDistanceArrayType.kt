package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskDistance

/**
 * Captures ArrayList<DeliveryTaskDistance> as a full generic type for Gson.
 */
class DeliveryTaskDistanceArrayType : TypeToken<ArrayList<DeliveryTaskDistance>>() {
}
