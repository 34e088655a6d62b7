// Stands in for the host: hides personal data in text before it is logged.
package org.jitsi.util;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SanitiseUtils
{
    /**
     * @return the text with the first group of each match of each pattern replaced by what the
     * sanitiser makes of it
     */
    public static String sanitiseAllMatchedPatterns(String str,
                                                    List<Pattern> patterns,
                                                    Function<String, String> sanitiser)
    {
        String result = str;
        for (Pattern pattern : patterns)
        {
            Matcher matcher = pattern.matcher(result);
            StringBuilder sanitised = new StringBuilder();
            while (matcher.find())
            {
                String whole = matcher.group();
                int start = matcher.start(1) - matcher.start();
                int end = matcher.end(1) - matcher.start();
                matcher.appendReplacement(sanitised, Matcher.quoteReplacement(
                    whole.substring(0, start) + sanitiser.apply(matcher.group(1))
                    + whole.substring(end)));
            }
            matcher.appendTail(sanitised);
            result = sanitised.toString();
        }
        return result;
    }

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
            matcher.appendReplacement(result,
                                      Matcher.quoteReplacement(Hasher.logHasher(matcher.group())));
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
