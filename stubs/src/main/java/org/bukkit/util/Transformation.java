// Stand-in for Paper's API: a display's translation, rotations and scale. Nothing is drawn, so none is kept.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Vector3f;

public class Transformation {

    public Transformation(Vector3f translation, AxisAngle4f left, Vector3f scale, AxisAngle4f right) {}
}
