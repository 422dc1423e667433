/*
 * A JUnit run under Robolectric that exercises two engines against one local server and prints
 * everything their listeners report. The server starts first and its port is handed to each engine
 * through a CubeConfig. Each engine gets printing listeners before startup, so its startup result
 * shows up in the output too. Alice and bob sign in, alice sends bob a text, and both engines shut
 * down before the server stops. A third engine is then started against the closed port.
 */
package cube.example;

import cube.core.CubeEngineAgent;
import cube.service.CubeEngine;
import cube.service.common.CubeEngineListener;
import cube.service.common.model.CubeConfig;
import cube.service.message.MessageListener;
import cube.service.message.model.TextMessage;
import cube.service.user.UserListener;
import cube.stub.CubeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The example app: under Robolectric it starts the stand-in server, starts two engines, signs in
 * two users and prints what their listeners hear. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** A listener that prints every call it gets. */
    @SuppressWarnings("unchecked")
    static <T> T printing(String who, Class<T> type) {
        // A dynamic proxy implements every method of the listener interface through this one
        // handler, so a single helper covers the engine, user and message listeners.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            // Object's own methods are answered here rather than printed: equals is identity,
            // hashCode is the identity hash, and toString gives the who label. This lets the
            // proxies work as entries in listener collections.
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? p == args[0] : m.getName().equals("hashCode")
                        ? System.identityHashCode(p) : who;
            }
            // A method with no parameters gets a null args array, which prints as "()"; other
            // calls print their arguments, e.g. "[bob] MessageListener.onX[...]".
            System.out.println("[" + who + "] " + type.getSimpleName() + "." + m.getName()
                    + (args == null ? "()" : Arrays.toString(args)));
            return null;
        });
    }

    /**
     * The listeners are attached before startup so that a failure during startup reaches the
     * printing engine listener. The printed line shows startup's boolean result.
     */
    static CubeEngine start(CubeEngine engine, String who, int port) {
        CubeConfig config = new CubeConfig();
        config.host = "127.0.0.1";
        config.port = port;
        engine.setCubeConfig(config);
        engine.addCubeEngineListener(printing(who, CubeEngineListener.class));
        engine.getUserService().addUserListener(printing(who, UserListener.class));
        engine.getMessageService().addMessageListener(printing(who, MessageListener.class));
        System.out.println("[" + who + "] startup: " + engine.startup(RuntimeEnvironment.getApplication()));
        return engine;
    }

    @Test
    public void run() throws Exception {
        // Port 0 is passed, and both engines then take the port from getPort rather than from a
        // fixed number.
        CubeServer server = CubeServer.start(0);
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort());
        // Two separate engines are needed so each can sign in its own user in the same process:
        // alice's comes from getInstance and bob's from createCubeEngine.
        CubeEngine alice = start(CubeEngine.getInstance(), "alice", server.getPort());
        CubeEngine bob = start(CubeEngineAgent.createCubeEngine(), "bob", server.getPort());
        alice.getUserService().login("alice", "alice-password");
        bob.getUserService().login("bob", "bob-password");
        // Login and delivery are asynchronous, so these sleeps only give them time to finish;
        // nothing waits on an actual result.
        Thread.sleep(500);
        alice.getMessageService().sendMessage(new TextMessage("Hello, Bob", "bob", "alice"));
        Thread.sleep(500);
        // The engines are shut down before the server stops, so their sessions end while the
        // server still answers.
        alice.shutdown();
        bob.shutdown();
        server.stop();
        // With no server listening, startup gives false and the engine listener hears onFailed.
        start(CubeEngineAgent.createCubeEngine(), "carl", server.getPort());
    }
}
