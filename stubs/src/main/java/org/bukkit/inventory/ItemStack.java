// Stand-in for Paper's API: a stack of items of one material, with its meta.
package org.bukkit.inventory;

import java.util.Objects;
import java.util.function.Consumer;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;
    /** This stack's own meta; null exactly when the type is air. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
        this.meta = metaFor(type);
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** True when the meta carries anything beyond what a fresh stack has. */
    public boolean hasItemMeta() {
        return meta != null && !meta.equals(metaFor(type));
    }

    /** A copy of the meta (SkullMeta for heads, CompassMeta for compasses), or null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.clone();
    }

    /** Edits this stack's own meta in place; false for air. */
    public boolean editMeta(Consumer<? super ItemMeta> consumer) {
        if (meta == null) {
            return false;
        }
        consumer.accept(meta);
        return true;
    }

    /** Edits this stack's own meta in place; false when it is not of the given type. */
    public <M extends ItemMeta> boolean editMeta(Class<M> metaType, Consumer<? super M> consumer) {
        if (!metaType.isInstance(meta)) {
            return false;
        }
        consumer.accept(metaType.cast(meta));
        return true;
    }

    /** A deep copy. */
    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Same material and equal meta; the amount is ignored. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(meta, other.meta);
    }

    public String translationKey() {
        return type.translationKey();
    }

    /** True for air or a non-positive amount. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    /** E.g. "COMPASS x1 'Runner tracker'". */
    @Override
    public String toString() {
        String s = type + " x" + amount;
        if (meta != null && meta.hasDisplayName()) {
            s += " '" + PlainTextComponentSerializer.plainText().serialize(meta.displayName()) + "'";
        }
        return s;
    }

    /** A fresh meta of the type's kind, or null for air. */
    private static ItemMeta metaFor(Material type) {
        if (type.isAir()) {
            return null;
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : type == Material.COMPASS ? new CompassMeta() : new ItemMeta();
    }
}
