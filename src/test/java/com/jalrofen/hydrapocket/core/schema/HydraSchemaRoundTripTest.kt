/*
 * Encodes a document generated from the customer_job_tracker blueprint, parses it back and checks
 * that the result is equal. It then breaks one reference in the text and checks that the parser
 * reports it at an exact path.
 */
package com.jalrofen.hydrapocket.core.schema

import com.jalrofen.hydrapocket.core.creation.engine.DraftResult
import com.jalrofen.hydrapocket.core.creation.engine.HydraCreationEngine
import com.jalrofen.hydrapocket.core.creation.model.HydraCreationResult
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaErrorCode
import com.jalrofen.hydrapocket.core.schema.errors.HydraSchemaResult
import com.jalrofen.hydrapocket.core.schema.model.HydraDocument
import com.jalrofen.hydrapocket.core.schema.serialization.HydraSchemaParser
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class HydraSchemaRoundTripTest {

    @Test
    fun generatedDocumentSurvivesEncodingAndParsingAndABrokenReferenceIsRejected() {
        val engine = HydraCreationEngine()
        val draft = (engine.startDraft("customer_job_tracker") as DraftResult.Ready).draft
        val created = (engine.create(draft) as HydraCreationResult.Success).document.schema
        // The generated schema, not the validated wrapper, is what gets encoded and later
        // compared.
        val json = Json.encodeToString(HydraDocument.serializer(), created)
        val parser = HydraSchemaParser()

        val parsed = parser.parse(json)
        assertEquals(created, (parsed as HydraSchemaResult.Success).validatedDocument.schema)

        // Swaps the first primary display field id, name, for an id no field has. The exact-match
        // replace depends on the compact JSON the default encoder writes.
        val broken = json.replaceFirst("\"primaryDisplayFieldId\":\"name\"", "\"primaryDisplayFieldId\":\"ghost\"")
        val error = (parser.parse(broken) as HydraSchemaResult.Failure).errors.single()
        assertEquals(HydraSchemaErrorCode.UNKNOWN_FIELD, error.code)
        // The path points at the first entity, matching the first occurrence replaced above.
        assertEquals("$.entities[0].primaryDisplayFieldId", error.path)
    }
}
