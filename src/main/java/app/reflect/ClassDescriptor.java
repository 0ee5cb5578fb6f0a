/*
 * Loads a named class from a given path through a fresh class loader layered over a parent loader,
 * and records a snapshot of the class. The snapshot holds its name, modifiers, superclass,
 * interfaces, declared methods and declared fields as plain strings and ints. Member types are
 * kept as simple names, so their packages are lost. Linkage failures while loading or reading the
 * class surface as ClassNotFoundException, except that a NoClassDefFoundError while reading
 * methods only shortens the method list.
 */
package app.reflect;

import android.util.Log;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClassDescriptor {
    /**
     * Holds the name and the reflection modifier bits shared by method and field snapshots; its
     * private constructor means only the nested subclasses create it.
     */
    public abstract class MemberInfo {
        public final String name;
        public final int modifiers;

        private MemberInfo(Member member) {
            this.name = member.getName();
            this.modifiers = member.getModifiers();
        }
    }

    public class MethodInfo extends MemberInfo {
        public final String[] parameterTypes;
        public final String returnType;

        private MethodInfo(Method method) {
            super(method);
            // Simple names drop packages and type arguments: a method returning
            // java.util.List<String> and taking (String[], int) is stored as "List" with
            // parameters "String[]" and "int".
            this.returnType = method.getReturnType().getSimpleName();
            Class<?>[] parameterTypes2 = method.getParameterTypes();
            String[] names = new String[parameterTypes2.length];
            this.parameterTypes = names;
            for (int i = 0; i < parameterTypes2.length; i++) {
                names[i] = parameterTypes2[i].getSimpleName();
            }
        }
    }

    public class FieldInfo extends MemberInfo {
        public final String typeName;

        private FieldInfo(Field field) {
            super(field);
            this.typeName = field.getType().getSimpleName();
        }
    }

    public final String className;
    public final List<String> interfaceNames;
    public final boolean isInterface;
    public final int modifiers;
    public final List<MethodInfo> methods;
    public final List<FieldInfo> fields;
    public final String superclassName;

    public ClassDescriptor(ClassLoader parentClassLoader, String path, String className) throws ClassNotFoundException {
        try {
            // Calling findClass rather than loadClass looks the class up in the given path itself
            // instead of asking the parent loader first; each descriptor gets its own loader.
            Class ci = new ReflectionClassLoader(path, parentClassLoader).findClass(className);
            this.className = ci.getName();
            this.modifiers = ci.getModifiers();
            this.isInterface = ci.isInterface();
            Class inherits = ci.getSuperclass();
            // Null for interfaces, primitives and java.lang.Object, so readers must accept a null
            // superclass name.
            this.superclassName = inherits == null ? null : inherits.getName();
            Class<?>[] interfaces = ci.getInterfaces();
            List<String> interfaceNames = new ArrayList(interfaces.length);
            for (Class iface : interfaces) {
                interfaceNames.add(iface.getName());
            }
            this.interfaceNames = Collections.unmodifiableList(interfaceNames);
            ArrayList<MethodInfo> methods = new ArrayList();
            // A NoClassDefFoundError while resolving method signatures keeps the methods gathered
            // so far (none if getDeclaredMethods itself throws) instead of failing the whole
            // descriptor.
            try {
                Method[] declaredMethods = ci.getDeclaredMethods();
                int length = declaredMethods.length;
                for (int index = 0; index < length; index++) {
                    methods.add(new MethodInfo(declaredMethods[index]));
                }
            } catch (NoClassDefFoundError noClassDefFoundError) {
            }
            this.methods = Collections.unmodifiableList(methods);
            // Fields get no such guard: a missing field type raises a LinkageError, which the
            // outer catch turns into ClassNotFoundException.
            Field[] declaredFields = ci.getDeclaredFields();
            List<FieldInfo> fields = new ArrayList(declaredFields.length);
            for (Field field : declaredFields) {
                fields.add(new FieldInfo(field));
            }
            this.fields = Collections.unmodifiableList(fields);
        } catch (LinkageError e) {
            throw new ClassNotFoundException("Not found: " + className, e);
        }
    }

    private static class ReflectionClassLoader extends PathClassLoader {
        private ReflectionClassLoader(String dexPath, ClassLoader parentClassLoader) {
            super(dexPath, parentClassLoader);
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            Log.d("filetool", "Finalizing DexClassLoader");
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            return super.findClass(name);
        }
    }
}
