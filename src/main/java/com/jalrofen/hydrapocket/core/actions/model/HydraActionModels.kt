/*
 * Holds the action engine's version as a single integer constant.
 */
package com.jalrofen.hydrapocket.core.actions.model

const val HYDRA_ACTION_ENGINE_VERSION: Int = 1
