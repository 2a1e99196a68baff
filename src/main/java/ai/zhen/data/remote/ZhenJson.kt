package ai.zhen.data.remote

import kotlinx.serialization.json.Json

/**
 * The one Json for the API, the SSE stream and tool cards: unknown keys are skipped, nulls are
 * not written, and polymorphic types are told apart by a "type" field.
 */
val zhenJson: Json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    classDiscriminator = "type"
}
