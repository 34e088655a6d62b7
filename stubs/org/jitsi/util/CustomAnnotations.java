// Stands in for the host: its library's annotations.
package org.jitsi.util;

public class CustomAnnotations
{
    /**
     * Marks what is never null.
     */
    public @interface NotNull
    {
    }
}
