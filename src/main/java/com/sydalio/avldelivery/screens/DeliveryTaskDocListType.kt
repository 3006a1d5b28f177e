/*
 * Captures List<DeliveryTaskDoc> as a full generic type for Gson.
 */
package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskDoc

class DeliveryTaskDocListType : TypeToken<List<DeliveryTaskDoc>>() {
}
