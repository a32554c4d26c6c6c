// Stand-in for the Bukkit API: registers listeners and hands each event to the @EventHandler methods that take it.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Object[]> handlers = new ArrayList<>();
    private final Consumer<String> log;

    public PluginManager(Consumer<String> log) {
        this.log = log;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are searched; Bukkit also finds non-public ones.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) handlers.add(new Object[]{listener, method});
        }
    }

    public <T extends Event> T callEvent(T event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            // Handlers run in registration order with no EventPriority or ignoreCancelled check,
            // unlike Bukkit.
            if (!method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                method.invoke(handler[0], event);
            } catch (InvocationTargetException exception) {
                log.accept("Could not pass " + event.getClass().getSimpleName() + " to " + method.getName() + ": " + exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return event;
    }
}
