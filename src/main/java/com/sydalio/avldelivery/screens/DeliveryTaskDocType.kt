/*
 * Type token for reading a single DeliveryTaskDoc with Gson.
 */
package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskDoc

class DeliveryTaskDocType : TypeToken<DeliveryTaskDoc>() {
}
