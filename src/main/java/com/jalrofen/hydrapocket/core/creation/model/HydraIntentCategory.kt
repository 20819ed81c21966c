/*
 * A closed set of intent categories ending in UNKNOWN. Reordering the entries changes their
 * ordinal values wherever those are stored or compared.
 */
package com.jalrofen.hydrapocket.core.creation.model

enum class HydraIntentCategory {
    TASKS,
    EXPENSES,
    INVENTORY,
    CUSTOMERS,
    WORK,
    VEHICLES,
    PROJECTS,
    HOME,
    HABITS,
    STUDY,
    COLLECTIONS,
    SUPPLIERS,
    ORDERS,
    HOURS,
    INCIDENTS,
    CHECKLISTS,
    SELF_EMPLOYED,
    PERSONAL_ERP,
    UNKNOWN,
}
