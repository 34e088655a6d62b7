package net.java.dalvinix.communicator.service.wispaservice;

/**
 * The namespaces of WISPA; each is a socket.io namespace.
 */
public enum WISPANamespace
{
    ACTIVE_CALLS("activecalls"),
    ANALYTICS("analytics"),
    BRANDING("branding"),
    CALL_HISTORY("callhistory"),
    CONTACTS("contacts"),
    CORE("core"),
    EVENTS("events"),
    LDAP_SEARCHING("ldapsearching"),
    MEETINGS("meetings"),
    MESSAGING("messaging"),
    SETTINGS("settings"),
    USER("user");

    private final String mName;

    WISPANamespace(String name)
    {
        mName = name;
    }

    /**
     * @return the message acked to a client that registers on this namespace
     */
    public String getRegisterMessage()
    {
        // For example, ACTIVE_CALLS gives "REGISTERED ACTIVECALLS", the exact reply that
        // TestActiveCallsJobs expects to its REGISTER.
        return "REGISTERED " + mName.toUpperCase();
    }

    @Override
    public String toString()
    {
        // socket.io namespace names begin with a slash, for example "/callhistory".
        return "/" + mName;
    }
}
