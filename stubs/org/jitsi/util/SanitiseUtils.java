// Stands in for the host's library: takes personal data out of text before it is logged.
package org.jitsi.util;

import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SanitiseUtils
{
    /**
     * @return the text with the first group of every match of each pattern replaced by the
     * sanitiser's result for it
     */
    public static String sanitiseAllMatchedPatterns(String text,
                                                    List<Pattern> patterns,
                                                    Function<String, String> sanitiser)
    {
        for (Pattern pattern : patterns)
        {
            Matcher matcher = pattern.matcher(text);
            StringBuilder sanitised = new StringBuilder();
            while (matcher.find())
            {
                String match = matcher.group();
                int start = matcher.start(1) - matcher.start();
                int end = matcher.end(1) - matcher.start();
                matcher.appendReplacement(sanitised, Matcher.quoteReplacement(
                    match.substring(0, start) + sanitiser.apply(matcher.group(1)) + match.substring(end)));
            }
            matcher.appendTail(sanitised);
            text = sanitised.toString();
        }
        return text;
    }
}
