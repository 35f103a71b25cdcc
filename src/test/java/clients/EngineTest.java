/*
 * Base of the client tests. Before each test it launches the engine with Node, reads the port it
 * prints and builds a Client for it. After each test it kills that process, so each test begins
 * with a fresh engine. Helpers start instances, look one up by id and fetch tasks whose payloads
 * are typed as Order.
 */
package clients;

import dataModels.externalTasks.ExternalTask;
import dataModels.iam.Identity;
import dataModels.processInstance.ProcessInstance;
import dataModels.processInstance.ProcessInstanceQuery;
import dataModels.processInstance.ProcessStartOptions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the engine stand-in (stubs/engine) on a free port for each test, with a Client for it.
 */
public abstract class EngineTest {
    public static final Identity identity = new Identity("test_token", "test_user", null);

    /**
     * Public fields and a no-argument constructor let Jackson write it as an initial token and
     * read it back as a task payload.
     */
    public static class Order {
        public String item;
        public int amount;

        public Order() {
        }

        public Order(String item, int amount) {
            this.item = item;
            this.amount = amount;
        }
    }

    /**
     * Passed as OrderTask[].class, its array class makes fetched payloads arrive as Order.
     */
    public static class OrderTask extends ExternalTask<Order> {
    }

    protected URI engineUrl;
    protected Client client;
    private Process engine;

    @BeforeEach
    protected void startEngine() throws Exception {
        ProcessBuilder builder = new ProcessBuilder("node", "stubs/engine/server.js").redirectErrorStream(true);
        // Port 0 lets the engine take a free port, so tests don't collide over a fixed one.
        builder.environment().put("ENGINE_PORT", "0");
        engine = builder.start();
        // Blocks until the engine prints its first line, e.g. listening on 53411, so no test runs
        // before the port is known; the port is the text after that prefix.
        String line = new BufferedReader(new InputStreamReader(engine.getInputStream())).readLine();
        engineUrl = URI.create("http://127.0.0.1:" + line.replace("listening on ", ""));
        client = new Client(engineUrl, identity);
    }

    @AfterEach
    protected void stopEngine() throws Exception {
        client.processModels.close();
        engine.destroy();
        engine.waitFor();
    }

    protected ProcessStartOptions<Object> startOptions(String processModelId, Object token) {
        var options = new ProcessStartOptions<Object>();
        options.setProcessModelId(processModelId);
        options.setInitialToken(token);
        return options;
    }

    protected String start(String processModelId, Object token) throws Exception {
        return client.processModels.startProcessInstance(startOptions(processModelId, token), null).getProcessInstanceId();
    }

    protected ProcessInstance instance(String processInstanceId) throws Exception {
        var query = new ProcessInstanceQuery();
        query.setProcessInstanceId(processInstanceId);
        // Fails with an index error when no instance has that id.
        return client.processInstances.query(query, null).getProcessInstances()[0];
    }

    protected ExternalTask<Order>[] fetch(String topic, String workerId) throws Exception {
        // Asks for up to 10 tasks with no long-polling wait, a 30000 ms lock and no filter, under
        // the client's own identity.
        return client.externalTasks.fetchAndLockExternalTasks(workerId, new String[] { topic }, 10, 0, 30000, null, null, OrderTask[].class);
    }
}
