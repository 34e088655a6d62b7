// Stands in for the host: its resources (texts and settings of the brand).
package org.jitsi.service.resources;

public interface ResourceManagementService
{
    /**
     * @return the text of the brand under the key, or null
     */
    String getI18NString(String key);

    /**
     * @return the setting of the brand under the key, or null
     */
    String getSettingsString(String key);
}
