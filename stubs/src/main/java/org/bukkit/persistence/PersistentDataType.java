// Stand-in for Paper's API: a type of value kept in a persistent data container.
package org.bukkit.persistence;

/** A value type; {@code P} is the stored form, {@code C} the form callers use. */
public interface PersistentDataType<P, C> {

    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;

    Class<C> getComplexType();
}
