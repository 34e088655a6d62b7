// Stands in for the host: its strings, images and sounds.
package org.jitsi.service.resources;

public interface ResourceManagementService
{
}
