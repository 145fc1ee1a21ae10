// Stand-in for Mojang's Uniform: only what this project calls, with plain behaviour.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class Uniform {
    private final String name;
    /**
     * Only keeps a copy here; Mojang's Uniform uploads set values to the shader program.
     */
    private Object value;
    public Uniform(String name) { this.name = name; }
    public String getName() { return name; }
    public Object get() { return value; }
    public void set(float x) { value = x; }
    public void set(float x, float y) { value = new float[] { x, y }; }
    public void set(float x, float y, float z) { value = new float[] { x, y, z }; }
    public void set(float x, float y, float z, float w) { value = new float[] { x, y, z, w }; }
    public void set(int x) { value = x; }
    public void set(int x, int y) { value = new int[] { x, y }; }
    public void set(Vector3f v) { value = new Vector3f(v); }
    public void set(Vector4f v) { value = new Vector4f(v); }
    public void set(Matrix4f m) { value = new Matrix4f(m); }
    public void set(float[] values) { value = values.clone(); }
}
