package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The kinds of motion: unprompted news the host pushes to the front end.
 */
public enum WISPAMotionType
{
    /**
     * Reordering these constants changes their ordinal() values; adding at the end keeps them.
     */
    CONFERENCING_EDUCATION,
    DISPLAY_CONTACT,
    ERROR,
    FETCH_GRAPH_API_ACCESS_TOKEN,
    NOTIFY_CONTACT_NOW_AVAILABLE,
    RATING,
    REFRESH_SSO_TOKEN,
    SHOW_LOGGING_IN,
    SHUTDOWN,
    UPDATE_INFO,
    UPDATE_PROGRESS_INFO
}
