// Stands in for the host's library: its resources (texts and settings of the brand).
package org.jitsi.service.resources;

public interface ResourceManagementService
{
    /**
     * @return the text under the key, or null if there is none
     */
    String getI18NString(String key);
}
