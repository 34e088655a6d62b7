// Stands in for the host: the user's display name and avatar, held in memory.
package net.java.dalvinix.communicator.impl.globaldisplaydetails;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.resources.BufferedImageFuture;

/**
 * The name and avatar are stored on a server in the host; here none is stored, so the user's
 * number (the active user in the configuration) stands for the name, and there is no avatar.
 */
public class GlobalDisplayDetailsServiceImpl implements GlobalDisplayDetailsService
{
    private static final String PROPERTY_ACTIVE_USER =
        "net.java.dalvinix.communicator.plugin.provisioning.auth.ACTIVE_USER";

    private final ConfigurationService mConfigurationService;

    /**
     * Told when the name or avatar changes; with nothing stored, neither changes.
     */
    private final List<GlobalDisplayDetailsListener> mListeners = new CopyOnWriteArrayList<>();

    public GlobalDisplayDetailsServiceImpl(ConfigurationService configurationService)
    {
        mConfigurationService = configurationService;
    }

    @Override
    public BufferedImageFuture getGlobalDisplayAvatar()
    {
        return null;
    }

    @Override
    public String getGlobalDisplayNameOrNumber()
    {
        return mConfigurationService.global().getString(PROPERTY_ACTIVE_USER, "");
    }

    @Override
    public void addGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener)
    {
        mListeners.add(listener);
    }
}
