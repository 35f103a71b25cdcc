// A short example of the library, run as a single-file program against the engine (or its stand-in,
// stubs/engine): see the README. Arguments: the token to start with, then optionally the engine URL
// (else ENGINE_URL, else http://localhost:8000).
import clients.Client;

import dataModels.externalTasks.ExternalTask;
import dataModels.iam.Identity;
import dataModels.processInstance.ProcessStartOptions;

import java.net.URI;

import rendaZa.RendaZa;

import types.ExternalTaskWorkerConfig;

public class Example {
    /**
     * Names String as the payload type, so tasks on "greet" are read with a String payload.
     */
    static class GreetTask extends ExternalTask<String> {
    }

    public static void main(String[] args) throws Exception {
        // Without arguments the greeting goes to "World".
        String token = args.length > 0 ? args[0] : "World";
        URI engineUrl = URI.create(args.length > 1 ? args[1] : System.getenv().getOrDefault("ENGINE_URL", "http://localhost:8000"));
        Client client = new Client(engineUrl, new Identity("example_token", "example_user", null));

        var info = client.applicationInfo.getApplicationInfo();
        System.out.println("engine: " + info.getName() + " " + info.getVersion());
        System.out.println("topics: " + String.join(", ", client.externalTasks.getAllDeployedTopics(null)));

        // A worker for the greeting process's one topic; start() blocks, so it runs on a thread of its own.
        RendaZa<String, String, GreetTask> worker = new RendaZa<>(engineUrl, "example_worker", 30000, "greet",
            (payload, externalTask, abortSignal) -> "Hello, " + payload + "!",
            ExternalTaskWorkerConfig.builder().longpollingTimeout(1000).build(), GreetTask[].class);
        Thread workerThread = new Thread(() -> {
            try {
                // start() blocks until stop(). Runnable can't throw checked exceptions, so they
                // are rethrown unchecked.
                worker.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        workerThread.start();

        var options = new ProcessStartOptions<String>();
        options.setProcessModelId("greeting_process");
        options.setInitialToken(token);
        // A null identity means the client's own. This waits for the end event, so the worker is
        // started first to handle the greet task.
        var response = client.processModels.startProcessInstanceAndAwaitEndEvent(options, null);
        System.out.println("end event: " + response.getEndEventId());
        System.out.println("final token: " + response.getTokenPayload());

        // Stop, then join so that start() has returned, and only then close the worker.
        worker.stop();
        workerThread.join();
        worker.close();
    }
}
