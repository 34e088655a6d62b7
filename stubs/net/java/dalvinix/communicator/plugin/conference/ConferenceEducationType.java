// Stands in for the host: the kinds of conferencing education it shows the user.
package net.java.dalvinix.communicator.plugin.conference;

public enum ConferenceEducationType
{
    FIRST_TIME_USE,
    STANDARD_LOGIN_NO_SSO,
    STANDARD_LOGIN_SSO_DISABLED,
    SSO_LOGIN_SUCCESSFUL,
    SSO_LOGIN_NO_LICENCE,
    SSO_LOGIN_FEATURE_DISABLED,
    DOWNLOAD_APP,
    MEETING_INVITE_LEGACY,
    MEETING_INVITE_NO_SSO,
    MEETING_INVITE_NO_LICENCE
}
