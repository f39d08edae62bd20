/*
 * Converts strokes to and from Gson JSON holding id, width, style name, colour and a points array
 * of x, y and optional t. Reading passes the style through PenStyleSpec.migrateStrokeStyle and
 * fills both the points and samples of Stroke from the same array.
 */
package com.jalvidor.livenote.handwriting

import androidx.compose.ui.graphics.Color
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.jalvidor.livenote.editElement.Stroke
import java.lang.reflect.Type

class StrokeTypeAdapter : JsonSerializer<Stroke>, JsonDeserializer<Stroke> {

    override fun serialize(
        src: Stroke,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement = JsonObject().apply {
        src.id?.let { addProperty("id", it) }
        addProperty("width", src.width)
        addProperty("style", src.style.name)
        add("color", context.serialize(src.color))
        // Falls back to the plain points when samples are empty, so strokes without samples still
        // keep their geometry.
        val samples = if (src.samples.isNotEmpty()) src.samples else src.points.toSamples()
        add("points", JsonArray().apply {
            samples.forEach { sample ->
                add(JsonObject().apply {
                    addProperty("x", sample.x)
                    addProperty("y", sample.y)
                    // Zero timestamps are left out and read back as 0, so the round trip keeps
                    // them; pressure is not written.
                    if (sample.timestamp > 0L) addProperty("t", sample.timestamp)
                })
            }
        })
    }

    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): Stroke {
        val obj = json.asJsonObject
        val id = obj.get("id")?.asString
        // A missing width defaults to 4 and a missing colour to black, while a missing points
        // array fails with JsonParseException.
        val width = obj.get("width")?.asFloat ?: 4f
        val style = PenStyleSpec.migrateStrokeStyle(obj.get("style")?.asString)
        val color = context.deserialize<Color>(obj.get("color"), Color::class.java) ?: Color.Black
        val pointsArray = obj.get("points")?.asJsonArray
            ?: throw JsonParseException("missing points")
        val samples = pointsArray.map { el ->
            val p = el.asJsonObject
            StrokeSample(
                x = p.get("x")?.asFloat ?: 0f,
                y = p.get("y")?.asFloat ?: 0f,
                timestamp = p.get("t")?.asLong ?: 0L,
            )
        }
        return Stroke(
            points = samples.toOffsets(),
            samples = samples,
            color = color,
            width = width,
            style = style,
            id = id,
        )
    }
}
