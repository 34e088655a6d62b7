// Stands in for the host: a call conference that carries media.
package net.java.dalvinix.communicator.service.protocol.media;

import net.java.dalvinix.communicator.service.protocol.CallConference;

public class MediaAwareCallConference extends CallConference
{
}
