// Stand-in for Paper's API: a display entity. How it is drawn is the client's business, so those settings are not kept.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public class Display extends Entity {

    public enum Billboard { FIXED, CENTER }

    public void setBillboard(Billboard billboard) {}
    public void setTransformation(Transformation t) {}
    public void setInterpolationDelay(int ticks) {}
    public void setInterpolationDuration(int ticks) {}
}
