// Stands in for the host's library: its resources, such as the text shown to the user.
package org.jitsi.service.resources;

public interface ResourceManagementService
{
    /**
     * @return the text of the key in the user's language
     */
    String getI18NString(String key);
}
