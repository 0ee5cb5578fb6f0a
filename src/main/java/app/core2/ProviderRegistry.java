package app.core2;

import android.content.Context;

import app.res.Strings;
import util.ValueMap;

import java.util.Collection;
import java.util.Map;

public class ProviderRegistry {

    private static final ValueMap<String, Provider> providers;

    static {
        providers = new ValueMap<>();
    }

    public static Collection<Provider> getAll() {
        return providers.getValues();
    }

    public static String describe(Context context) {
        StringBuilder result = new StringBuilder(context.getString(Strings.descriptionBase));
        for (Provider p : providers.getValues()) {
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
