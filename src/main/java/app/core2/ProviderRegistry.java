/*
 * Keeps Provider objects in a static map and builds a single description line: a base string
 * followed by each provider's non-null summary in brackets.
 */
package app.core2;

import android.content.Context;

import app.res.Strings;
import app.util2.ValueMap;

import java.util.Collection;
import java.util.Map;

public class ProviderRegistry {

    private static final ValueMap<String, Provider> providers;

    static {
        providers = new ValueMap<>();
    }

    public static Collection<Provider> getAll() {
        return providers.values2();
    }

    public static String describe(Context context) {
        StringBuilder result = new StringBuilder(context.getString(Strings.descriptionBase));
        // With summaries "A" and null, the result is the base text plus " [A]"; the order is
        // whatever values2 yields.
        for (Provider p : providers.values2()) {
            CharSequence s = p.getSummary(context);
            if (s == null) continue;
            result.append(" [");
            result.append(s);
            result.append(']');
        }
        return result.toString();
    }

    public interface Provider {
        CharSequence getTitle(Context context);
        CharSequence getSummary(Context context);
        Map<String, CharSequence> getDetails(Context context);
    }
}
