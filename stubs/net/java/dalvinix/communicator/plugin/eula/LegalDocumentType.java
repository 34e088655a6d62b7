// Stands in for the host: the kinds of legal document the user accepts.
package net.java.dalvinix.communicator.plugin.eula;

public enum LegalDocumentType
{
    APP_EULA,
    CARRIER_EULA
}
