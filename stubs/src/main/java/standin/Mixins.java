// Part of the stand-in host: plays the mixin framework for accessor mixins, making stand-in objects that implement the mods' @Accessor/@Invoker interfaces.
package standin;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The mixin configs named in each loaded mods.toml are read; every interface among their mixins that
 * carries @Mixin is an accessor mixin, and its @Accessor/@Invoker methods name the target's members.
 * {@link #create} makes the target class with those interfaces on it: a generated subclass whose accessor methods read and write the target's fields, and whose
 * invokers call its methods, by the names the annotations give. Mixin classes that inject code are
 * not woven here.
 */
public final class Mixins {
    private static final Map<Class<?>, List<Class<?>>> ACCESSORS = new HashMap<>();
    private static final Map<Class<?>, Class<?>> WOVEN = new HashMap<>();
    /** By "owner.name+descriptor": the target member an accessor method stands for. */
    private static final Map<String, Member> MEMBERS = new HashMap<>();

    private record Member(String name, boolean invoker) {
    }

    private Mixins() {
    }

    /** Reads the [[mixins]] configs of a mods.toml and keeps the accessor interfaces by target. */
    static synchronized void readConfigs(URL modsToml, ClassLoader loader) throws Exception {
        Config toml;
        try (Reader reader = new InputStreamReader(modsToml.openStream(), StandardCharsets.UTF_8)) {
            toml = new TomlParser().parse(reader);
        }
        List<Config> mixins = toml.get("mixins");
        for (Config entry : mixins == null ? List.<Config>of() : mixins) {
            URL json = loader.getResource(entry.<String>get("config"));
            if (json == null) {
                continue;
            }
            JsonObject config;
            try (Reader reader = new InputStreamReader(json.openStream(), StandardCharsets.UTF_8)) {
                config = JsonParser.parseReader(reader).getAsJsonObject();
            }
            String pkg = config.get("package").getAsString();
            // All three lists are read whatever the side. Mixin itself applies the client list
            // only on a client and the server list only on a dedicated server.
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) {
                    continue;
                }
                for (JsonElement name : config.getAsJsonArray(side)) {
                    try {
                        // @Mixin is kept in the class file only, so the annotations are read from it.
                        ClassNode node = classNode(loader, pkg + "." + name.getAsString());
                        AnnotationNode mixin = annotation(node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
                        if ((node.access & Opcodes.ACC_INTERFACE) == 0 || mixin == null) {
                            continue;
                        }
                        Class<?> accessor = Class.forName(node.name.replace('/', '.'), false, loader);
                        // Only the class literals in value are taken. Targets given by name in the
                        // targets attribute, which Mixin also accepts, are not read in this stub.
                        for (Object target : (List<?>) value(mixin, "value")) {
                            Class<?> targetClass = Class.forName(((Type) target).getClassName(), false, loader);
                            ACCESSORS.computeIfAbsent(targetClass, t -> new ArrayList<>()).add(accessor);
                            WOVEN.remove(targetClass);
                        }
                        for (MethodNode method : node.methods) {
                            List<AnnotationNode> annotations = new ArrayList<>();
                            annotations.addAll(method.visibleAnnotations == null ? List.of() : method.visibleAnnotations);
                            annotations.addAll(method.invisibleAnnotations == null ? List.of() : method.invisibleAnnotations);
                            AnnotationNode member = annotation(annotations, "Lorg/spongepowered/asm/mixin/gen/Accessor;");
                            boolean invoker = member == null;
                            member = invoker ? annotation(annotations, "Lorg/spongepowered/asm/mixin/gen/Invoker;") : member;
                            if (member != null) {
                                // With no value on the annotation, the stored name is null here.
                                // Mixin instead derives the name from the method, so a getter
                                // named getFoo stands for the field foo.
                                MEMBERS.put(node.name + "." + method.name + method.desc, new Member((String) value(member, "value"), invoker));
                            }
                        }
                    } catch (java.io.IOException | ReflectiveOperationException | LinkageError | RuntimeException missing) {
                        // A mixin whose classes are not in the stand-in is left out, as it could not be applied.
                    }
                }
            }
        }
    }

    /** A new target object, with the accessor interfaces of the loaded mods on it when there are any. */
    public static synchronized <T> T create(Class<T> target, Object... args) {
        // Only objects made here carry the accessor interfaces, as instances of a generated
        // subclass. In Mixin the target class itself is changed, so every instance of it
        // implements them, however it was made.
        try {
            Class<?> type = WOVEN.computeIfAbsent(target, Mixins::weave);
            for (Constructor<?> constructor : type.getConstructors()) {
                if (constructor.getParameterCount() == args.length) {
                    return target.cast(constructor.newInstance(args));
                }
            }
            throw new IllegalArgumentException("no constructor of " + target.getName() + " takes " + args.length + " arguments");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make " + target.getName(), e);
        }
    }

    private static Class<?> weave(Class<?> target) {
        List<Class<?>> accessors = ACCESSORS.getOrDefault(target, List.of());
        if (accessors.isEmpty()) {
            return target;
        }
        String name = "standin/woven/" + target.getSimpleName() + "$Accessors";
        String superName = Type.getInternalName(target);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, name, null, superName,
                accessors.stream().map(Type::getInternalName).toArray(String[]::new));
        for (Constructor<?> constructor : target.getConstructors()) {
            String descriptor = Type.getConstructorDescriptor(constructor);
            MethodVisitor init = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", descriptor, null, null);
            init.visitVarInsn(Opcodes.ALOAD, 0);
            int slot = 1;
            for (Type argument : Type.getArgumentTypes(descriptor)) {
                init.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
                slot += argument.getSize();
            }
            init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", descriptor, false);
            init.visitInsn(Opcodes.RETURN);
            init.visitMaxs(0, 0);
            init.visitEnd();
        }
        for (Class<?> accessor : accessors) {
            for (Method method : accessor.getDeclaredMethods()) {
                // Static accessor and invoker methods are skipped, so their interface body runs as
                // written. Mixin replaces that body with the field or method access.
                if (method.isDefault() || java.lang.reflect.Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                implement(writer, method);
            }
        }
        writer.visitEnd();
        byte[] bytes = writer.toByteArray();
        ClassLoader parent = accessors.getFirst().getClassLoader();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String className) throws ClassNotFoundException {
                if (className.equals(name.replace('/', '.'))) {
                    return defineClass(className, bytes, 0, bytes.length);
                }
                throw new ClassNotFoundException(className);
            }
        };
        try {
            return loader.loadClass(name.replace('/', '.'));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The method body: get(this, name), set(this, name, value) or invoke(this, name, args), with boxing. */
    private static void implement(ClassWriter writer, Method method) {
        Member target = MEMBERS.get(Type.getInternalName(method.getDeclaringClass()) + "." + method.getName() + Type.getMethodDescriptor(method));
        if (target == null) {
            return;
        }
        String member = target.name();
        boolean invoker = target.invoker();
        MethodVisitor body = writer.visitMethod(Opcodes.ACC_PUBLIC, method.getName(), Type.getMethodDescriptor(method), null, null);
        Type[] arguments = Type.getArgumentTypes(method);
        body.visitVarInsn(Opcodes.ALOAD, 0);
        body.visitLdcInsn(member);
        String helper = Type.getInternalName(Mixins.class);
        if (invoker) {
            body.visitLdcInsn(arguments.length);
            body.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");
            int slot = 1;
            for (int i = 0; i < arguments.length; i++) {
                body.visitInsn(Opcodes.DUP);
                body.visitLdcInsn(i);
                box(body, arguments[i], slot);
                body.visitInsn(Opcodes.AASTORE);
                slot += arguments[i].getSize();
            }
            body.visitMethodInsn(Opcodes.INVOKESTATIC, helper, "invoke", "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false);
        } else if (arguments.length == 1) {
            box(body, arguments[0], 1);
            body.visitMethodInsn(Opcodes.INVOKESTATIC, helper, "set", "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;", false);
        } else {
            body.visitMethodInsn(Opcodes.INVOKESTATIC, helper, "get", "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
        }
        unbox(body, Type.getReturnType(method));
        body.visitMaxs(0, 0);
        body.visitEnd();
    }

    private static ClassNode classNode(ClassLoader loader, String className) throws java.io.IOException {
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new java.io.FileNotFoundException(className);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            return node;
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String descriptor) {
        for (AnnotationNode annotation : annotations == null ? List.<AnnotationNode>of() : annotations) {
            if (annotation.desc.equals(descriptor)) {
                return annotation;
            }
        }
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i + 1 < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(name)) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }

    private static void box(MethodVisitor body, Type type, int slot) {
        body.visitVarInsn(type.getOpcode(Opcodes.ILOAD), slot);
        if (type.getSort() < Type.ARRAY) {
            String boxed = boxed(type);
            body.visitMethodInsn(Opcodes.INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor() + ")L" + boxed + ";", false);
        }
    }

    private static void unbox(MethodVisitor body, Type type) {
        if (type.getSort() == Type.VOID) {
            body.visitInsn(Opcodes.POP);
            body.visitInsn(Opcodes.RETURN);
            return;
        }
        if (type.getSort() < Type.ARRAY) {
            String boxed = boxed(type);
            body.visitTypeInsn(Opcodes.CHECKCAST, boxed);
            body.visitMethodInsn(Opcodes.INVOKEVIRTUAL, boxed, type.getClassName() + "Value", "()" + type.getDescriptor(), false);
        } else {
            body.visitTypeInsn(Opcodes.CHECKCAST, type.getInternalName());
        }
        body.visitInsn(type.getOpcode(Opcodes.IRETURN));
    }

    private static String boxed(Type primitive) {
        return switch (primitive.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            default -> "java/lang/Double";
        };
    }

    public static Object get(Object owner, String name) throws ReflectiveOperationException {
        return field(owner.getClass(), name).get(owner);
    }

    public static Object set(Object owner, String name, Object value) throws ReflectiveOperationException {
        field(owner.getClass(), name).set(owner, value);
        return null;
    }

    public static Object invoke(Object owner, String name, Object[] args) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                // The method is picked by name and parameter count alone, taking the first match
                // found from the runtime class upward. A Mixin invoker is bound to one method by
                // its descriptor.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> at = type; at != null; at = at.getSuperclass()) {
            try {
                Field field = at.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException next) {
                // Looked up in the superclass.
            }
        }
        throw new NoSuchFieldException(name);
    }
}
