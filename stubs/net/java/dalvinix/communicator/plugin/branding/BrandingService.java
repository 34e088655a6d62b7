// Stands in for the host: its branding service.
package net.java.dalvinix.communicator.plugin.branding;

public interface BrandingService
{
}
