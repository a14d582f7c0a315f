// Stand-in for Paper's API: a display's translation, rotations and scale.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {

    private final Vector3f translation, scale;
    private final AxisAngle4f left, right;

    public Transformation(Vector3f translation, AxisAngle4f left, Vector3f scale, AxisAngle4f right) {
        this.translation = translation;
        this.left = left;
        this.scale = scale;
        this.right = right;
    }

    public Vector3f getTranslation() { return translation; }
    public AxisAngle4f getLeftRotation() { return left; }
    public Vector3f getScale() { return scale; }
    public AxisAngle4f getRightRotation() { return right; }
}
