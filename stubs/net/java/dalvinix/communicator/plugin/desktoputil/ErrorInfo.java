// Stands in for the host: an error to show the user, with what it may offer.
package net.java.dalvinix.communicator.plugin.desktoputil;

public class ErrorInfo
{
    private final String mTitle;

    private final String mMessage;

    /**
     * The user property set to true when the user asks not to see this error again, or null.
     */
    private final String mConfigOption;

    private final String mButtonText;

    private final ErrorDialog.OnDismiss mDismissAction;

    private final ErrorDialog.Icon mIcon;

    public ErrorInfo(String title,
                     String message,
                     String configOption,
                     String buttonText,
                     ErrorDialog.OnDismiss dismissAction,
                     ErrorDialog.Icon icon)
    {
        mTitle = title;
        mMessage = message;
        mConfigOption = configOption;
        mButtonText = buttonText;
        mDismissAction = dismissAction;
        mIcon = icon;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public String getConfigOption()
    {
        return mConfigOption;
    }

    public String getButtonText()
    {
        return mButtonText;
    }

    public ErrorDialog.OnDismiss getDismissAction()
    {
        return mDismissAction;
    }

    public ErrorDialog.Icon getIcon()
    {
        return mIcon;
    }
}
