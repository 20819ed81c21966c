/*
 * Defines the creation engine version as a single shared constant, set to 1.
 */
package com.jalrofen.hydrapocket.core.creation.model

public const val CREATION_ENGINE_VERSION: Int = 1
