// Stands in for the host: its helpers for reading the user's configuration.
package net.java.dalvinix.communicator.util;

public class ConfigurationUtils
{
}
