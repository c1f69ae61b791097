// Stand-in for Blaze3D's VertexSorting: the order vertices are drawn in.
package com.mojang.blaze3d.vertex;

public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
    };
}
