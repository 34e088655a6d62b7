// Stands in for the host: a SIP call.
package net.java.dalvinix.communicator.impl.protocol.sip;

import net.java.dalvinix.communicator.service.protocol.Call;

public class CallSipImpl extends Call
{
}
