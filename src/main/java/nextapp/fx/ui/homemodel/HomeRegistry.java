/*
 * Keeps a single static list of sections. register and getSections share one class lock, so
 * threads may register while others read. Readers always get a fresh sorted copy, never the list
 * itself.
 */
package nextapp.fx.ui.homemodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen sections. Sections register themselves as their classes load (module list),
 * possibly from several threads at once.
 */
public class HomeRegistry {

    /**
     * Kept in registration order. Sorting happens only on the copies that getSections returns.
     */
    private static final List<HomeSection> sections = new ArrayList<>();

    private HomeRegistry() {
    }

    public static synchronized void register(HomeSection section) {
        // A section already present (by equals) is not added twice, so a repeated registration is
        // harmless.
        if (!sections.contains(section)) {
            sections.add(section);
        }
    }

    /**
     * A copy of the sections in order of priority, lowest first.
     */
    public static synchronized List<HomeSection> getSections() {
        List<HomeSection> list = new ArrayList<>(sections);
        Collections.sort(list, new Comparator<HomeSection>() {
            @Override
            public int compare(HomeSection a, HomeSection b) {
                // Collections.sort is stable, so sections of equal priority keep their
                // registration order.
                return Integer.compare(a.getPriority(), b.getPriority());
            }
        });
        return list;
    }
}
