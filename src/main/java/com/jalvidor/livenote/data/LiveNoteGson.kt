/*
 * Builds the Gson instance that turns LiveNote notes and their parts into JSON and back. Reading a
 * note goes through LiveNoteModelDeserializer, which picks a parser by the shape of the stored
 * object. In the inline-photos shape it hands each photo to PhotoItemDeserializer through the
 * context. Colors and text alignments are stored as strings and parsed back with fallbacks. Most
 * missing or malformed fields become defaults instead of failing the whole note.
 */
package com.jalvidor.livenote.data

import android.util.Log
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.jalvidor.livenote.editElement.EditableElement
import com.jalvidor.livenote.editElement.Stroke
import com.jalvidor.livenote.handwriting.OffsetTypeAdapter
import com.jalvidor.livenote.handwriting.StrokeTypeAdapter
import java.lang.reflect.Type
import java.util.UUID

/**
 * Factory for creating Gson instances with custom TypeAdapters for LiveNote.
 */
object LiveNoteGson {

    /**
     * Returns a new Gson on each call. serializeNulls makes null fields appear in the output as
     * explicit JSON nulls. Color and TextAlign each register a serializer and a deserializer as
     * separate adapters, one for writing and one for reading. LiveNoteModel and PhotoItem register
     * only deserializers, so Gson's default reflective writer writes them.
     */
    fun create(): Gson {
        return GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(LiveNoteModel::class.java, LiveNoteModelDeserializer())
            .registerTypeAdapter(PhotoItem::class.java, PhotoItemDeserializer())
            .registerTypeAdapter(Color::class.java, ColorSerializer())
            .registerTypeAdapter(Color::class.java, ColorDeserializer())
            .registerTypeAdapter(TextAlign::class.java, TextAlignSerializer())
            .registerTypeAdapter(TextAlign::class.java, TextAlignDeserializer())
            .registerTypeAdapter(Offset::class.java, OffsetTypeAdapter())
            .registerTypeAdapter(Stroke::class.java, StrokeTypeAdapter())
            .create()
    }

    /**
     * Reads a note in either of two stored shapes and always returns a LiveNoteModel. A missing id
     * gets a fresh random UUID, so reading the same id-less JSON twice gives two different ids.
     */
    private class LiveNoteModelDeserializer : JsonDeserializer<LiveNoteModel> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): LiveNoteModel {
            val jsonObject = json.asJsonObject
            // A non-null "photos" field selects the inline shape. Its absence, or a JSON null,
            // sends the object down the photoFiles and editData path instead.
            return if (jsonObject.has("photos") && !jsonObject.get("photos").isJsonNull) {
                // New format: inline PhotoItem array
                LiveNoteModel(
                    id = jsonObject.get("id")?.asString ?: UUID.randomUUID().toString(),
                    name = jsonObject.get("name")?.asString ?: "",
                    coverFile = jsonObject.get("coverFile")?.asString ?: "",
                    photos = context.deserialize(
                        jsonObject.get("photos"),
                        object : TypeToken<List<PhotoItem>>() {}.type
                    ) ?: emptyList(),
                    orientation = try {
                        // A missing orientation reads as "VERTICAL". An unknown name makes valueOf
                        // throw, and the catch turns that into VERTICAL too, so orientation never
                        // fails the read.
                        Orientation.valueOf(
                            jsonObject.get("orientation")?.asString ?: "VERTICAL"
                        )
                    } catch (_: Exception) { Orientation.VERTICAL },
                    aspectRatio = jsonObject.get("aspectRatio")?.asFloat ?: 0f,
                    defaultRadio = jsonObject.get("defaultRadio")?.asBoolean ?: false,
                    size = jsonObject.get("size")?.let { sizeElem ->
                        if (sizeElem.isJsonObject) {
                            // Only an object counts as a size. A number, string or JSON null
                            // leaves the let returning null, which then becomes Size(0, 0);
                            // missing width or height inside the object reads as 0.
                            val sizeObj = sizeElem.asJsonObject
                            Size(
                                width = sizeObj.get("width")?.asInt ?: 0,
                                height = sizeObj.get("height")?.asInt ?: 0
                            )
                        } else null
                    } ?: Size(0, 0),
                    createdAt = jsonObject.get("createdAt")?.asLong
                        ?: System.currentTimeMillis(),
                    updatedAt = (jsonObject.get("updatedAt") ?: jsonObject.get("createdAt"))?.asLong
                        ?: System.currentTimeMillis(),
                    defaultTextStyle = jsonObject.get("defaultTextStyle")?.let {
                        // A missing field or a JSON null gives a null default style; otherwise the
                        // context picks whatever TextStyle adapter Gson has for that class.
                        if (it.isJsonNull) null else context.deserialize(it, TextStyle::class.java)
                    }
                )
            } else {
                // Legacy format: photoFiles + editData Map
                val id = jsonObject.get("id")?.asString ?: UUID.randomUUID().toString()
                // Missing fields get the same defaults as in the inline shape: empty name and
                // cover, VERTICAL orientation, zero aspect ratio and size, and the current time
                // for createdAt.
                val name = jsonObject.get("name")?.asString ?: ""
                val coverFile = jsonObject.get("coverFile")?.asString ?: ""
                // Only an array is read, each entry as a string; any other value gives an empty
                // file list.
                val photoFiles = jsonObject.get("photoFiles")?.let { elem ->
                    if (elem.isJsonArray) {
                        elem.asJsonArray.map { it.asString }
                    } else emptyList()
                } ?: emptyList()
                val orientation = try {
                    Orientation.valueOf(
                        jsonObject.get("orientation")?.asString ?: "VERTICAL"
                    )
                } catch (_: Exception) { Orientation.VERTICAL }
                val aspectRatio = jsonObject.get("aspectRatio")?.asFloat ?: 0f
                val defaultRadio = jsonObject.get("defaultRadio")?.asBoolean ?: false
                val size = jsonObject.get("size")?.let { sizeElem ->
                    if (sizeElem.isJsonObject) {
                        val sizeObj = sizeElem.asJsonObject
                        Size(
                            width = sizeObj.get("width")?.asInt ?: 0,
                            height = sizeObj.get("height")?.asInt ?: 0
                        )
                    } else null
                } ?: Size(0, 0)
                // No updatedAt is read in this shape; only createdAt is passed on.
                val createdAt = jsonObject.get("createdAt")?.asLong
                    ?: System.currentTimeMillis()
                val editDataJson = jsonObject.get("editData")
                // Holds one element list per key of the "editData" object. The map is null when
                // the field is missing or is not an object, and that null is passed through
                // unchanged.
                val editData = if (editDataJson?.isJsonObject == true) {
                    val map = mutableMapOf<String, List<EditableElement>>()
                    editDataJson.asJsonObject.entrySet().forEach { (key, value) ->
                        val elements = context.deserialize<List<EditableElement>>(
                            value,
                            object : TypeToken<List<EditableElement>>() {}.type
                        )
                        map[key] = elements!!
                    }
                    map
                } else null
                // The legacy values are combined by fromLegacyData rather than by the constructor
                // used in the inline shape.
                LiveNoteModel.fromLegacyData(
                    id = id,
                    name = name,
                    coverFile = coverFile,
                    photoFiles = photoFiles,
                    orientation = orientation,
                    aspectRatio = aspectRatio,
                    defaultRadio = defaultRadio,
                    size = size,
                    createdAt = createdAt,
                    editData = editData
                )
            }
        }
    }

    /**
     * Reads one photo. A missing fileName becomes an empty string, and missing or null element and
     * stroke lists become empty lists, so callers get non-null lists whenever these fields are
     * absent or null.
     */
    private class PhotoItemDeserializer : JsonDeserializer<PhotoItem> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): PhotoItem {
            val jsonObject = json.asJsonObject
            return PhotoItem(
                fileName = jsonObject.get("fileName")?.asString ?: "",
                editElements = if (jsonObject.has("editElements") && !jsonObject.get("editElements").isJsonNull) {
                    context.deserialize(
                        jsonObject.get("editElements"),
                        object : TypeToken<List<EditableElement>>() {}.type
                    ) ?: emptyList()
                } else emptyList(),
                strokes = if (jsonObject.has("strokes") && !jsonObject.get("strokes").isJsonNull) {
                    context.deserialize(
                        jsonObject.get("strokes"),
                        object : TypeToken<List<Stroke>>() {}.type
                    ) ?: emptyList()
                } else emptyList(),
                strokeLayer = if (jsonObject.has("strokeLayer") && !jsonObject.get("strokeLayer").isJsonNull) {
                    // An unknown layer name throws from valueOf and is caught, giving
                    // BelowContent, the same value used when the field is missing.
                    try {
                        StrokeLayer.valueOf(jsonObject.get("strokeLayer").asString)
                    } catch (_: Exception) {
                        StrokeLayer.BelowContent
                    }
                } else StrokeLayer.BelowContent
            )
        }
    }

    private class ColorSerializer : JsonSerializer<Color> {
        override fun serialize(
            src: Color,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            // Writes the color's unsigned 64-bit packed value as decimal text, so values above
            // Long.MAX_VALUE survive as written instead of going through a signed JSON number.
            return JsonPrimitive(src.value.toString())
        }
    }

    private class ColorDeserializer : JsonDeserializer<Color> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): Color {
            // Any parse failure is logged with the raw JSON and yields Color.Black, so a bad color
            // never fails the enclosing object.
            return try {
                Color(parseColorValue(json))
            } catch (e: Exception) {
                Log.e("ColorDeserializer", "Failed to deserialize color: $json", e)
                Color.Black
            }
        }
    }

    /**
     * Accepts a decimal string or a JSON number and returns the packed color value. A number is
     * truncated toward zero through BigInteger, for example 4.7 becomes "4" and then 4. A negative
     * value or one above 2^64−1 makes toULong throw NumberFormatException, which ColorDeserializer
     * turns into black.
     */
    private fun parseColorValue(json: JsonElement): ULong {
        if (!json.isJsonPrimitive) {
            throw JsonParseException("Invalid color: $json")
        }
        val primitive = json.asJsonPrimitive
        return when {
            primitive.isString -> primitive.asString.toULong()
            primitive.isNumber -> primitive.asBigDecimal.toBigInteger().toString().toULong()
            else -> throw JsonParseException("Invalid color: $json")
        }
    }

    private class TextAlignSerializer : JsonSerializer<TextAlign> {
        override fun serialize(
            src: TextAlign,
            typeOfSrc: Type,
            context: JsonSerializationContext
        ): JsonElement {
            // The text written here is whatever TextAlign.toString returns. TextAlignDeserializer
            // below reads back only six names.
            return JsonPrimitive(src.toString())
        }
    }

    private class TextAlignDeserializer : JsonDeserializer<TextAlign> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): TextAlign {
            // Matching is exact and case-sensitive, so "center" or any unlisted name reads as
            // Start.
            return when (json.asString) {
                "Start" -> TextAlign.Start
                "Center" -> TextAlign.Center
                "End" -> TextAlign.End
                "Justify" -> TextAlign.Justify
                "Left" -> TextAlign.Left
                "Right" -> TextAlign.Right
                else -> TextAlign.Start
            }
        }
    }
}
