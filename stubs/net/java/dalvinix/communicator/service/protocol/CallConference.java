// Stands in for the host: the calls that are joined together in one conference.
package net.java.dalvinix.communicator.service.protocol;

public class CallConference
{
}
