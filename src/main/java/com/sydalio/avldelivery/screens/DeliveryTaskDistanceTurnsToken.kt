package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken

/**
 * Declared as List, so Gson picks the concrete list class.
 */
class DeliveryTaskDistanceTurnsToken : TypeToken<List<com.sydalio.avldelivery.model.DeliveryTaskDistance>>()
