package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskDoc

/**
 * Runtime type token for Gson to parse a single nullable DeliveryTaskDoc.
 */
class ImageGalleryDeliveryConvertToDeliveryTaskDocObjTurnsType : TypeToken<DeliveryTaskDoc?>() {
}
