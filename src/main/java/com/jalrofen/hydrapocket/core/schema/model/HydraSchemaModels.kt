/*
 * Declares the schema version number, as a compile-time integer constant.
 */
package com.jalrofen.hydrapocket.core.schema.model

const val SUPPORTED_SCHEMA_VERSION = 1
