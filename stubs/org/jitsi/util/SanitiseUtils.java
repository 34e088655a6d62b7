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
}
