/*
 * Stand-in for Jenkins core's hudson.ExtensionFinder: finds the @Extension classes and the
 * @Initializer and @Terminator methods by scanning the compiled classes on the class path once.
 */
package hudson;

import hudson.init.Initializer;
import hudson.init.Terminator;

import io.github.classgraph.AnnotationInfo;
import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.MethodInfo;
import io.github.classgraph.ScanResult;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExtensionFinder {

    private static final Logger LOGGER = Logger.getLogger(ExtensionFinder.class.getName());

    private static List<Class<?>> extensions;
    private static List<Method> initializers;
    private static List<Method> terminators;

    private ExtensionFinder() {}

    /** Every loadable, instantiable @Extension class, sorted by name. */
    public static synchronized List<Class<?>> extensions() {
        scan();
        return extensions;
    }

    /** Static @Initializer methods, in milestone order. */
    public static synchronized List<Method> initializers() {
        scan();
        return initializers;
    }

    /** Static @Terminator methods. */
    public static synchronized List<Method> terminators() {
        scan();
        return terminators;
    }

    private static void scan() {
        if (extensions != null) {
            return;
        }
        List<Class<?>> ext = new ArrayList<>();
        List<Method> init = new ArrayList<>();
        List<Method> term = new ArrayList<>();
        try (ScanResult r = new ClassGraph().enableClassInfo().enableMethodInfo().enableAnnotationInfo().scan()) {
            for (ClassInfo ci : r.getClassesWithAnnotation(Extension.class.getName())) {
                AnnotationInfo a = ci.getAnnotationInfo(Extension.class.getName());
                boolean optional = Boolean.TRUE.equals(a.getParameterValues().getValue("optional"));
                if (ci.isAbstract() || ci.isInterface() || (ci.isInnerClass() && !ci.isStatic())) {
                    continue;
                }
                try {
                    ext.add(ci.loadClass());
                } catch (IllegalArgumentException | LinkageError e) {
                    if (!optional) {
                        throw new IllegalStateException("Cannot load extension " + ci.getName(), e);
                    }
                    LOGGER.log(Level.FINE, "Skipped optional extension {0}", ci.getName());
                }
            }
            collect(r, Initializer.class.getName(), init);
            collect(r, Terminator.class.getName(), term);
        }
        ext.sort(Comparator.comparing(Class::getName));
        init.sort(Comparator.comparing((Method m) -> m.getAnnotation(Initializer.class).after()));
        extensions = List.copyOf(ext);
        initializers = List.copyOf(init);
        terminators = List.copyOf(term);
    }

    private static void collect(ScanResult r, String annotation, List<Method> into) {
        for (ClassInfo ci : r.getClassesWithMethodAnnotation(annotation)) {
            for (MethodInfo mi : ci.getDeclaredMethodInfo()) {
                if (mi.hasAnnotation(annotation)) {
                    Method m = mi.loadClassAndGetMethod();
                    if (Modifier.isStatic(m.getModifiers())) {
                        into.add(m);
                    }
                }
            }
        }
    }
}
