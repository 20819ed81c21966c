/*
 * Pairs a screen id with its title; data class equality compares both fields.
 */
package com.jalrofen.hydrapocket.core.renderer.safety

data class HydraScreenDestination(
    val screenId: String,
    val title: String,
)
