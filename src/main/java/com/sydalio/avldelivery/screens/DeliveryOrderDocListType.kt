package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryOrderDoc

// Keeps the generic list type for Gson deserialization
class DeliveryOrderDocListType : TypeToken<List<DeliveryOrderDoc>>()
