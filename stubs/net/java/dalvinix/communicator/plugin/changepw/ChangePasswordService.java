// Stands in for the host: its change password service.
package net.java.dalvinix.communicator.plugin.changepw;

public interface ChangePasswordService
{
    void showChangePassword();
}
