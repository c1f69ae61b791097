/*
 * Builds a test-time class from the given mixin's bytecode. The class is renamed to the mixin name
 * plus $Woven, made concrete, and made a direct subclass of ServerLevel. Its own constructors are
 * dropped, and a public (MinecraftServer, ResourceKey) constructor is added that calls
 * ServerLevel's matching one. The class is defined in a one-off loader whose parent is the mixin's
 * loader, then instantiated for the given server and dimension. Copied handlers keep their bodies,
 * so calling them runs the mixin code against a live level.
 */
package com.example.cbcftbcompat;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;

import java.io.InputStream;

/**
 * Plays the mixin framework for the level hook: copies the mixin's handlers into a subclass of
 * ServerLevel, so that "this" in a handler is a real level, as after weaving.
 */
final class WovenLevel {
    private WovenLevel() {
    }

    static ServerLevel create(Class<?> mixin, MinecraftServer server, ResourceKey<Level> dimension) throws Exception {
        String mixinName = Type.getInternalName(mixin);
        String wovenName = mixinName + "$Woven";
        String superName = Type.getInternalName(ServerLevel.class);
        String ctor = Type.getMethodDescriptor(Type.VOID_TYPE, Type.getType(MinecraftServer.class), Type.getType(ResourceKey.class));
        // COMPUTE_MAXS lets ASM work out stack and local sizes, which is why the added constructor
        // ends with visitMaxs(0, 0).
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        ClassVisitor weave = new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superclass, String[] interfaces) {
                // Clearing ACC_ABSTRACT allows instantiation. The superclass is replaced with
                // ServerLevel whatever the mixin itself extends.
                super.visit(version, access & ~Opcodes.ACC_ABSTRACT, name, signature, superName, interfaces);
                MethodVisitor init = super.visitMethod(Opcodes.ACC_PUBLIC, "<init>", ctor, null, null);
                init.visitCode();
                init.visitVarInsn(Opcodes.ALOAD, 0);
                init.visitVarInsn(Opcodes.ALOAD, 1);
                init.visitVarInsn(Opcodes.ALOAD, 2);
                // Slots 1 and 2 hold the server and dimension, forwarded unchanged to
                // ServerLevel's constructor.
                init.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", ctor, false);
                init.visitInsn(Opcodes.RETURN);
                init.visitMaxs(0, 0);
                init.visitEnd();
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                // Returning null drops the mixin's own constructors, whose bodies call the mixin's
                // original superclass constructor rather than ServerLevel's.
                return name.equals("<init>") ? null : super.visitMethod(access, name, descriptor, signature, exceptions);
            }
        };
        try (InputStream in = mixin.getResourceAsStream("/" + mixinName + ".class")) {
            // SimpleRemapper rewrites every reference to the mixin's internal name, so calls such
            // as the handlers' call to the shared helper target the new class.
            new ClassReader(in).accept(new ClassRemapper(weave, new SimpleRemapper(mixinName, wovenName)), 0);
        }
        byte[] bytes = writer.toByteArray();
        ClassLoader loader = new ClassLoader(mixin.getClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                // Only the woven name is defined here. loadClass asks the parent first, so game
                // classes are the same ones the test uses.
                if (name.equals(wovenName.replace('/', '.'))) {
                    return defineClass(name, bytes, 0, bytes.length);
                }
                throw new ClassNotFoundException(name);
            }
        };
        return (ServerLevel) loader.loadClass(wovenName.replace('/', '.'))
                .getConstructor(MinecraftServer.class, ResourceKey.class).newInstance(server, dimension);
    }
}
