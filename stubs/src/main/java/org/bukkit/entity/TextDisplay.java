// Stand-in for Paper's API: floating text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;

public class TextDisplay extends Display {

    private Component text = Component.empty();
    private boolean shadowed;
    private int lineWidth = 200;
    private Color background;

    public Component text() { return text; }
    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    public boolean isShadowed() { return shadowed; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
    public int getLineWidth() { return lineWidth; }
    public void setLineWidth(int width) { lineWidth = width; }
    public Color getBackgroundColor() { return background; }
    public void setBackgroundColor(Color color) { background = color; }

    @Override
    public String describe() {
        return "text \"" + PlainTextComponentSerializer.plainText().serialize(text).replace("\n", " / ") + "\"";
    }
}
