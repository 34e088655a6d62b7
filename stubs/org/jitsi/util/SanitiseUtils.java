// Stands in for the host: its masking of personal data in logs.
package org.jitsi.util;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SanitiseUtils
{
    /**
     * @return the text with each match of the pattern replaced by its hash
     */
    public static String sanitise(String text, Pattern pattern)
    {
        if (text == null)
        {
            return null;
        }
        Matcher matcher = pattern.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find())
        {
            matcher.appendReplacement(result, Matcher.quoteReplacement(Hasher.logHasher(matcher.group())));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * @return the values, each turned to text by the sanitiser, as a list
     */
    public static <T> String sanitiseValuesInList(List<T> values, Function<T, String> sanitiser)
    {
        StringBuilder result = new StringBuilder("[");
        for (T value : values)
        {
            if (result.length() > 1)
            {
                result.append(", ");
            }
            result.append(sanitiser.apply(value));
        }
        return result.append("]").toString();
    }
}
