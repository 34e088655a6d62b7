package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The kinds of notion: news the host pushes to the front end.
 */
public enum WISPANotionType
{
    /**
     * Reordering these constants changes their ordinal() values.
     */
    ERROR,
    NOTIFICATION,
    SEND_SALT
}
