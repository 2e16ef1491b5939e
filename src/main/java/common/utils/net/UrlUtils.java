package common.utils.net;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * Whether url carries the query parameter name with a value, as in "?name=1" or "&name=".
     */
    public static boolean hasParam(String url, String name) {
        return !TextUtils.isEmpty(url) && param(name).matcher(url).find();
    }

    /**
     * Sets the value of each name parameter in url to value. Everything else stays as it was.
     * Example: ("https://h.test/p?id=3&autoDownload=0&x=1", "autoDownload", "1") gives
     * "https://h.test/p?id=3&autoDownload=1&x=1".
     */
    public static String replaceParam(String url, String name, String value) {
        return param(name).matcher(url).replaceAll("$1" + Matcher.quoteReplacement(value));
    }

    // The value ends at the next parameter, the fragment, or a quote when the url sits in JSON.
    private static Pattern param(String name) {
        return Pattern.compile("([?&]" + Pattern.quote(name) + "=)[^&#\"]*");
    }
}
