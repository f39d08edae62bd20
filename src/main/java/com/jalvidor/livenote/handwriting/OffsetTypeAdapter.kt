/*
 * Converts Compose Offset values to and from a Gson JSON object with float fields "x" and "y", for
 * registration as a Gson serializer and deserializer.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.geometry.Offset
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class OffsetTypeAdapter : JsonSerializer<Offset>, JsonDeserializer<Offset> {
    override fun serialize(src: Offset, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val jsonObject = JsonObject()
        jsonObject.addProperty("x", src.x)
        jsonObject.addProperty("y", src.y)
        return jsonObject
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Offset {
        // asJsonObject throws if the element is not a JSON object. A missing "x" or "y" falls back
        // to 0, so {} reads as Offset(0, 0).
        val jsonObject = json.asJsonObject
        return Offset(
            x = jsonObject["x"]?.asFloat ?: 0f,
            y = jsonObject["y"]?.asFloat ?: 0f
        )
    }
}
