package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The service through which the host tells the WISPA plug-in of changes, to be pushed to the
 * Electron front end on the given namespace.
 */
public interface WISPAService
{
    /**
     * Notify the namespace of an action that carries no data.
     */
    void notify(WISPANamespace namespace, WISPAAction action);

    /**
     * Notify the namespace of an action with its data.
     */
    void notify(WISPANamespace namespace, WISPAAction action, Object data);
}
