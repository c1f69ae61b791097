// Stand-in for Blaze3D's RenderSystem: the projection and model-view matrices (there is no GPU here).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static Matrix4f projection = new Matrix4f();
    private static Matrix4f savedProjection = new Matrix4f();

    private RenderSystem() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void applyModelViewMatrix() {
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
    }

    /**
     * The vertex sorting is ignored; only a copy of the matrix is kept.
     */
    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
    }

    public static void bindTexture(int texture) {
    }
}
