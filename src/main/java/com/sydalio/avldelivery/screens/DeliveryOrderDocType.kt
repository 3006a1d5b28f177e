/*
 * Gson type token that captures the nullable DeliveryOrderDoc type, for deserializing JSON into
 * that model.
 */
package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryOrderDoc

class DeliveryOrderDocType : TypeToken<DeliveryOrderDoc?>() {
}
