/*
 * Gson TypeToken keeping List<DeliveryOrderDoc> type information that erasure otherwise loses.
 */
package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryOrderDoc

class DeliveryOrderDocListType : TypeToken<List<DeliveryOrderDoc>>()
