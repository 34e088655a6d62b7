// Stands in for the host: its branding service.
package net.java.dalvinix.communicator.plugin.branding;

public class BrandingServiceImpl implements BrandingService
{
}
