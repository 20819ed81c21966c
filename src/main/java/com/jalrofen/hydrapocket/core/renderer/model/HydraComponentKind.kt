/*
 * Lists the fixed set of component kinds a renderer tells apart; HydraPreparedScreen records which
 * of them a screen uses.
 */
package com.jalrofen.hydrapocket.core.renderer.model

public enum class HydraComponentKind {
    COLUMN,
    ROW,
    CARD,
    TEXT,
    TITLE,
    SUBTITLE,
    TEXT_FIELD,
    NUMBER_FIELD,
    DATE_FIELD,
    DROPDOWN,
    BUTTON,
    LIST,
    LIST_ITEM,
    EMPTY_STATE,
    DIVIDER,
    BADGE,
    STATS_CARD,
    SEARCH_BAR,
    FILTER_CHIP,
    PROGRESS_BAR,
    INFO_BOX,
}
