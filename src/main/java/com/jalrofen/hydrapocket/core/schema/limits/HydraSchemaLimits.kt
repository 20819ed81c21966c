/*
 * Declares compile-time ceilings for JSON size and depth, metadata, entities, relations, actions,
 * screens, components, calculations, filters and sorts. Nothing here checks them.
 */
package com.jalrofen.hydrapocket.core.schema.limits

/**
 * Hard limits for Hydra documents.
 */
object HydraSchemaLimits {
    /**
     * 1_048_576 bytes is 1024 × 1024, one mebibyte.
     */
    const val MAX_JSON_BYTES = 1_048_576
    const val MAX_JSON_NESTING_DEPTH = 64

    const val MAX_TEXT_LENGTH = 4_000
    const val MAX_ID_LENGTH = 64
    const val MAX_METADATA_ENTRIES = 64
    const val MAX_METADATA_KEY_LENGTH = 64
    const val MAX_METADATA_VALUE_LENGTH = 500

    const val MAX_ENTITIES = 64
    const val MAX_FIELDS_PER_ENTITY = 128
    const val MAX_ENUM_OPTIONS = 256

    const val MAX_RELATIONS = 256
    const val MAX_ACTIONS = 512

    const val MAX_SCREENS = 64
    const val MAX_TOTAL_COMPONENTS = 5_000
    /**
     * Together with MAX_SCREENS = 64, each screen may have at most 500 components, and there may
     * be 5,000 in total.
     */
    const val MAX_COMPONENTS_PER_SCREEN = 500
    const val MAX_UI_DEPTH = 20

    const val MAX_CALCULATIONS = 256
    const val MAX_CALCULATION_NODES = 256
    const val MAX_CALCULATION_DEPTH = 16

    const val MAX_FILTERS_PER_SCREEN = 128
    const val MAX_SORTS_PER_SCREEN = 32
}
