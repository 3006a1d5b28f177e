/*
 * Captures List<DeliveryTaskNote> as a full generic type for Gson.
 */
package com.sydalio.avldelivery.screens

import com.google.gson.reflect.TypeToken
import com.sydalio.avldelivery.model.DeliveryTaskNote

class DeliveryTaskNoteListType : TypeToken<List<DeliveryTaskNote>>() {
}
