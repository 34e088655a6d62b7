// Stands in for the host: its certificate service, which the plug-in is given but does not call.
package net.java.dalvinix.communicator.service.certificate;

public interface CertificateService
{
}
