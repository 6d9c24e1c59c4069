package com.dorrevo.engine.render;

import java.util.ArrayList;
import java.util.List;

/** The meshes that draw one thing, in drawing order. */
public class Model {
    private final ArrayList<Mesh> meshes = new ArrayList<Mesh>();

    public void addMesh(Mesh mesh) {
        meshes.add(mesh);
    }

    public List<Mesh> getMeshes() {
        return meshes;
    }
}
