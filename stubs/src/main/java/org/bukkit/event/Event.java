// Stand-in for Paper's API: something that happened, handed to every listener that takes it.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() { return getClass().getSimpleName(); }
}
