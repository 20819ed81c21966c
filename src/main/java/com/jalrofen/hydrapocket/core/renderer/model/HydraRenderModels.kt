/*
 * Declares the renderer version as a compile-time integer constant, currently 1.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public const val HYDRA_RENDERER_VERSION: Int = 1
