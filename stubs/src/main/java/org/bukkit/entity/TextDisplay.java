// Stand-in for Paper's API: floating text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;

public class TextDisplay extends Display {

    private Component text = Component.empty();

    public void text(Component text) { this.text = text == null ? Component.empty() : text; }
    /** Drawing only: not kept. */
    public void setShadowed(boolean shadowed) {}
    /**
     * Also ignored, while Paper stores the width and colour.
     */
    public void setLineWidth(int width) {}
    public void setBackgroundColor(Color color) {}

    @Override
    public String describe() {
        return "text \"" + PlainTextComponentSerializer.plainText().serialize(text).replace("\n", " / ") + "\"";
    }
}
