// Stand-in for the Bukkit API: an event that the server hands to the listeners; a cancelled one does not happen.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
