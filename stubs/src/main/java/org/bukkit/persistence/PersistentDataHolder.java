// Stand-in for Paper's API: something that carries a persistent data container.
package org.bukkit.persistence;

public interface PersistentDataHolder {

    PersistentDataContainer getPersistentDataContainer();
}
