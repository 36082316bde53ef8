// Stand-in for Mixin's weaving of the project's screen mixins: calls a mixin's @Inject handlers at the point they name, keeping its @Shadow fields in step with the target.
package net.minecraft.client.gui.screens.packs;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

final class Weaving {
    private Weaving() {
    }

    /**
     * Runs the handlers of {@code mixin} (an instance of a subclass of the mixin class) injected into
     * {@code method} at {@code at}, with the target method's arguments and a callback info, which it returns.
     */
    static CallbackInfo inject(Object target, Object mixin, String method, String at, boolean returns, Object... args) {
        List<Method> handlers = new ArrayList<>();
        boolean cancellable = false;
        for (Class<?> c = mixin.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Inject inject = m.getAnnotation(Inject.class);
                if (inject != null && Arrays.stream(inject.method()).anyMatch(n -> n.split("\\(")[0].equals(method))
                        && Arrays.stream(inject.at()).map(At::value).anyMatch(at::equals)) {
                    handlers.add(m);
                    cancellable |= inject.cancellable();
                }
            }
        }
        handlers.sort(Comparator.comparingInt(m -> m.getAnnotation(Inject.class).order()));
        CallbackInfo ci = returns ? new CallbackInfoReturnable<>(method, cancellable) : new CallbackInfo(method, cancellable);
        if (handlers.isEmpty()) {
            return ci;
        }
        copyShadows(target, mixin, true);
        try {
            for (Method m : handlers) {
                Object[] full = Arrays.copyOf(args, args.length + 1);
                full[args.length] = ci;
                m.setAccessible(true);
                m.invoke(mixin, full);
                if (ci.isCancelled()) {
                    break;
                }
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } finally {
            copyShadows(target, mixin, false);
        }
        return ci;
    }

    /** Target to mixin before the call; back after it for the shadows the mixin may assign (not @Final, or @Mutable). */
    private static void copyShadows(Object target, Object mixin, boolean in) {
        try {
            for (Class<?> c = mixin.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field shadow : c.getDeclaredFields()) {
                    if (!shadow.isAnnotationPresent(Shadow.class)) {
                        continue;
                    }
                    if (!in && shadow.isAnnotationPresent(Final.class) && !shadow.isAnnotationPresent(Mutable.class)) {
                        continue;
                    }
                    Field own = field(target.getClass(), shadow.getName());
                    shadow.setAccessible(true);
                    own.setAccessible(true);
                    if (in) {
                        shadow.set(mixin, own.get(target));
                    } else {
                        own.set(target, shadow.get(mixin));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new IllegalStateException("No field " + name + " in " + type.getName());
    }
}
