package cube.core;

import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: listeners of any interface that record each call, and waits for a call by name.
 */
public class Recorder {

    private final List<Object[]> calls = new ArrayList<>();

    private final List<String> names = new ArrayList<>();

    /** A listener of the given interfaces whose every call is recorded. */
    @SuppressWarnings("unchecked")
    public synchronized <T> T of(Class<T> type, Class<?>... more) {
        Class<?>[] types = new Class<?>[more.length + 1];
        types[0] = type;
        System.arraycopy(more, 0, types, 1, more.length);
        return (T) Proxy.newProxyInstance(type.getClassLoader(), types, (proxy, m, args) -> {
            switch (m.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "Recorder" + names;
                default: break;
            }
            synchronized (this) {
                this.names.add(m.getName());
                this.calls.add(args == null ? new Object[0] : args);
                notifyAll();
            }
            Class<?> r = m.getReturnType();
            return r == boolean.class ? Boolean.FALSE : r.isPrimitive() && r != void.class ? 0 : null;
        });
    }

    /** Waits for the first not yet taken call of that name, takes it and gives its arguments. */
    public synchronized Object[] await(String name) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            int i = this.names.indexOf(name);
            if (i >= 0) {
                this.names.set(i, "(taken) " + name);
                return this.calls.get(i);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                fail("no " + name + "; heard " + this.names);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a call of that name came and was not taken yet. */
    public synchronized boolean heard(String name) {
        return this.names.contains(name);
    }
}
