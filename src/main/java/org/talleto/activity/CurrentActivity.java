package org.talleto.activity;

import java.lang.reflect.AnnotatedElement;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import org.springframework.core.annotation.AnnotatedElementUtils;

/**
 * The activity of the current request thread: its name (the matched URI pattern), group and package type.
 */
public final class CurrentActivity {

    public static final Field NAME = Field.NAME;
    public static final Field GROUP = Field.GROUP;
    public static final Field PACKAGE_TYPE = Field.PACKAGE_TYPE;

    private static final ThreadLocal<Map<Field, String>> ACTIVITY = ThreadLocal.withInitial(() -> new EnumMap<>(Field.class));

    private CurrentActivity() {
    }

    public enum Field {
        NAME, GROUP, PACKAGE_TYPE;

        /**
         * @return the previous value
         */
        public String put(String value) {
            return ACTIVITY.get().put(this, value);
        }

        public String get() {
            return ACTIVITY.get().get(this);
        }
    }

    /**
     * Later details overwrite earlier ones; an empty package type leaves the current one.
     */
    public static void applyOnCurrentActivity(ActivityDetails details) {
        GROUP.put(details.group());
        if (!details.customPackageType().isEmpty()) {
            PACKAGE_TYPE.put(details.customPackageType());
        }
    }

    /**
     * @return the details on the class or method, its supertypes and meta-annotations; never null
     */
    public static Set<ActivityDetails> findActivityDetails(AnnotatedElement element) {
        return Set.copyOf(AnnotatedElementUtils.findAllMergedAnnotations(element, ActivityDetails.class));
    }

    public static void clear() {
        ACTIVITY.remove();
    }
}
