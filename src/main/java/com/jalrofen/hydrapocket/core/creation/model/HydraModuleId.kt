package com.jalrofen.hydrapocket.core.creation.model

/** Stable internal identifier for the controlled creation module catalog. */
enum class HydraModuleId {
    /**
     * Reordering entries changes their ordinal values, and renaming changes name(), so keep
     * entries stable.
     */
    TASKS,
    EXPENSES,
    ITEMS,
    CUSTOMERS,
    JOBS,
    MATERIALS,
    PAYMENTS,
    VEHICLES,
    MAINTENANCE,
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
    SUMMARY,
}
