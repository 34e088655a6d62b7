// Stands in for the host: the user's own display name and avatar.
package net.java.dalvinix.communicator.service.globaldisplaydetails;

public interface GlobalDisplayDetailsService
{
}
