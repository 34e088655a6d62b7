// Stands in for the host's library: its resources, the English strings of the user interface that the plug-in reads; no brand's own resources are here.
package org.jitsi.impl.resources;

import java.util.Map;

import org.jitsi.service.resources.ResourceManagementService;

public class ResourceManagementServiceImpl implements ResourceManagementService
{
    /**
     * The texts the plug-in reads; a key missing here has no text (as a brand without it).
     */
    private static final Map<String, String> STRINGS = Map.ofEntries(
        Map.entry("service.gui.ERROR", "Error"),
        Map.entry("service.gui.LOGIN_INTERNAL_ERROR", "Sign-in failed because of an internal error."),
        Map.entry("service.gui.LOGIN_NETWORK_ERROR", "Sign-in failed because the network could not be reached."),
        Map.entry("plugin.eula.DEFAULT_EULA_TITLE", "End User License Agreement"),
        Map.entry("plugin.eula.EULA_PROMPT_DEFAULT", "Please read and accept the End User License Agreement."),
        Map.entry("plugin.eula.EXTRA_EULA_TITLE", "Service Provider Agreement"),
        Map.entry("plugin.eula.cdap.privacy.TAB_TITLE", "Privacy Statement"),
        Map.entry("plugin.eula.tailored.privacy.TAB_TITLE", "Privacy Statement"),
        Map.entry("service.gui.GENERAL", "General"),
        Map.entry("service.gui.CALLS", "Calls"),
        Map.entry("service.gui.CHAT", "Chat"),
        Map.entry("impl.neomedia.configform.AUDIO", "Audio"),
        Map.entry("impl.neomedia.configform.VIDEO", "Video"),
        Map.entry("service.gui.UC_SERVICES", "UC Services"));

    /**
     * The settings the plug-in reads.
     */
    private static final Map<String, String> SETTINGS = Map.of(
        "service.gui.APPLICATION_NAME", "Communicator");

    @Override
    public String getI18NString(String key)
    {
        return STRINGS.get(key);
    }

    @Override
    public String getSettingsString(String key)
    {
        return SETTINGS.get(key);
    }
}
