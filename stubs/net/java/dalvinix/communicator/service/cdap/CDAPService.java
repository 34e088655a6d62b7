// Stands in for the host: its client of the service-provider directory (CDAP).
package net.java.dalvinix.communicator.service.cdap;

import java.io.IOException;
import java.util.HashMap;

public interface CDAPService
{
    /**
     * Fetches the provider's branding and saves the provider as the one chosen.
     *
     * @param serviceProviderId the provider's id
     * @param userSelected whether the user chose the provider
     * @throws IOException if the directory can't be reached
     * @throws CDAPServiceProviderNotFoundException if the directory has no such provider
     */
    void fetchAndSaveBrandingInfo(String serviceProviderId, boolean userSelected)
        throws IOException, CDAPServiceProviderNotFoundException;

    /**
     * @return the service providers of the directory, by name
     */
    HashMap<String, ServiceProviderDetails> getServiceProviders();

    /**
     * @return the chosen provider's logo, empty if it has none
     */
    String getBrandingLogo();

    /**
     * @return the text of the chosen provider's privacy statement, empty if it has none
     */
    String getAppPrivacyStatementContent();
}
