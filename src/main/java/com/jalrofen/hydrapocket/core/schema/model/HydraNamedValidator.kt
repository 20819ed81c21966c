/*
 * Names extra validation checks; each is encoded by its constant name, so renaming changes its
 * encoded form.
 */
package com.jalrofen.hydrapocket.core.schema.model

import kotlinx.serialization.Serializable

/** Named extra validator. */
@Serializable
enum class HydraNamedValidator {
    EMAIL,
    PHONE,
    POSTAL_CODE,
    NON_BLANK,
}
