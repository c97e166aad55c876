// Stand-in for the Bukkit API: hands each event to the @EventHandler methods of registered
// listeners that take it, in priority order; a handler's exception is reported, not thrown.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {

    private record Handler(Listener listener, Method method, int priority) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final BiConsumer<String, Throwable> errors;

    public PluginManager(BiConsumer<String, Throwable> errors) {
        this.errors = errors;
    }

    /**
     * The plugin argument is ignored here, whereas Bukkit throws when the plugin is not enabled.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only the listener class's own methods count, whereas Bukkit also takes public inherited
        // handlers.
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = m.getAnnotation(EventHandler.class);
            if (annotation == null || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(listener, m, annotation.priority().ordinal()));
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                errors.accept("Could not pass " + event.getClass().getSimpleName()
                        + " to " + h.listener().getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                errors.accept("Cannot call " + h.method(), e);
            }
        }
    }
}
