/*
 * Calls the engine's external task endpoints over HTTP. It lists deployed topics, fetches and
 * locks tasks for a worker, extends a task's lock, and reports a task's error or result. Each
 * method builds auth headers for the given identity, or the client's own when null, then a URL
 * under the base API path without paging, then a request over HTTP/1.1 asking for JSON. The two
 * read calls decode the response through DynamicBodyHandler. The three PUT calls read the body as
 * text, used only in the exception thrown on a status they reject.
 */
package clients;

import com.fasterxml.jackson.core.JsonProcessingException;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;
import dataModels.externalTasks.ExternalTaskRequestPayloads;
import dataModels.iam.Identity;

import extensionAdapter.IExternalTaskExtensionAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Pattern;

import lib.SocketIoManager;

import lombok.NonNull;

import utility.DynamicBodyHandler;
import utility.DynamicBodyPublisher;

public class ExternalTaskApiHttpClient extends BaseClient implements IExternalTaskExtensionAdapter
{
    /**
     * Public, unlike the ApplicationInfoHttpClient constructor, so code outside package clients
     * can create it.
     */
    public ExternalTaskApiHttpClient(@NonNull URI engineUrl, @NonNull Identity identity, SocketIoManager socketIoManager) throws UnknownHostException, URISyntaxException
    {
        super(engineUrl, identity, socketIoManager);
    }

    @Override
    @NonNull
    public String[] getAllDeployedTopics(Identity identity) throws URISyntaxException, IOException, InterruptedException
    {
        var requestAuthHeaders = createRequestAuthHeaders(identity);

        URI url;

        try
        {
            // No query, sort, offset or limit is passed, so buildUrl never reaches Jackson and the
            // catch below can't fire; the same holds in every method here.
            url = buildUrl("/external_tasks/deployed_topics", 0, 0, null, null);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException("Uncaught", e); //impossible
        }

        var request = HttpRequest.newBuilder().uri(url).GET().version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();
        // The topic list is decoded straight into a String array.
        var httpResponse = httpClient.send(request, new DynamicBodyHandler<String[]>(String[].class));

        return httpResponse.body();
    }

    /**
     * The body is decoded into the array class the caller passes for TExternalTask[]. It is
     * returned as ExternalTask<TPayload>[], which Java's array covariance allows since
     * TExternalTask extends ExternalTask<TPayload>.
     */
    @Override
    @NonNull
    public <TPayload, TExternalTask extends ExternalTask<TPayload>> ExternalTask<TPayload>[] fetchAndLockExternalTasks(@NonNull String workerId, @NonNull String[] topicNames, int maxTasks, int longPollingTimeout, int lockDuration, Pattern payloadFilter, Identity identity, @NonNull Class<TExternalTask[]> externalTaskWithPayloadClass) throws URISyntaxException, IOException, InterruptedException
    {
        var requestAuthHeaders = createRequestAuthHeaders(identity);

        URI url;

        try
        {
            url = buildUrl("/external_tasks/fetch_and_lock", 0, 0, null, null);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException("Uncaught", e); //impossible
        }

        var body = ExternalTaskRequestPayloads.FetchAndLockRequestPayload.builder()
                .workerId(workerId)
                .topicName(topicNames)
                .maxTasks(maxTasks)
                .longPollingTimeout(longPollingTimeout)
                .lockDuration(lockDuration)
                .payloadFilter(payloadFilter == null ? "/.*/" : payloadFilter.pattern())
                .build();

        // The payload object goes to DynamicBodyPublisher, and Content-Type marks the POST body as
        // JSON.
        var request = HttpRequest.newBuilder().uri(url).header("Content-Type", "application/json").POST(new DynamicBodyPublisher<ExternalTaskRequestPayloads.FetchAndLockRequestPayload>(body)).version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();

        var httpResponse = httpClient.send(request, new DynamicBodyHandler<TExternalTask[]>(externalTaskWithPayloadClass));

        return httpResponse.body();
    }

    @Override
    public void extendLock(@NonNull String workerId, @NonNull String externalTaskId, int additionalDuration, Identity identity) throws IOException, InterruptedException, URISyntaxException
    {
        var requestAuthHeaders = createRequestAuthHeaders(identity);

        URI url;

        try
        {
            // The task id replaces the :external_task_id placeholder as given, with no encoding,
            // so it must already be valid as a path segment. Example: id abc gives
            // /external_tasks/abc/extend_lock. handleError and finishExternalTask build their
            // paths the same way.
            url = buildUrl("/external_tasks/:external_task_id/extend_lock".replace(":external_task_id", externalTaskId), 0, 0, null, null);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException("Uncaught", e); //impossible
        }

        var body = ExternalTaskRequestPayloads.ExtendLockRequestPayload.builder()
                .workerId(workerId)
                .additionalDuration(additionalDuration)
                .build();

        var request = HttpRequest.newBuilder().uri(url).header("Content-Type", "application/json").PUT(new DynamicBodyPublisher<ExternalTaskRequestPayloads.ExtendLockRequestPayload>(body)).version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();

        var httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Only 204 No Content counts as success here. A 200 response also throws, with the message
        // 200: followed by the body.
        if (httpResponse.statusCode() != HttpURLConnection.HTTP_NO_CONTENT)
        {
            throw new RuntimeException(httpResponse.statusCode() + ":" + httpResponse.body());
        }
    }

    @Override
    public void handleError(@NonNull String workerId, @NonNull String externalTaskId, @NonNull ExternalTaskError error, Identity identity) throws URISyntaxException, IOException, InterruptedException
    {
        var requestAuthHeaders = createRequestAuthHeaders(identity);

        URI url;

        try
        {
            url = buildUrl("/external_tasks/:external_task_id/error".replace(":external_task_id", externalTaskId), 0, 0, null, null);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException("Uncaught", e); //impossible
        }

        var body = ExternalTaskRequestPayloads.HandleExternalTaskErrorRequestPayload.builder()
                .workerId(workerId)
                .error(error)
                .build();

        var request = HttpRequest.newBuilder().uri(url).header("Content-Type", "application/json").PUT(new DynamicBodyPublisher<ExternalTaskRequestPayloads.HandleExternalTaskErrorRequestPayload>(body)).version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();

        var httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Any status outside 2xx throws with the status code and the response body, so a refused
        // report doesn't pass for a sent one.
        if (httpResponse.statusCode() / 100 != 2)
        {
            throw new RuntimeException(httpResponse.statusCode() + ":" + httpResponse.body());
        }
    }

    @Override
    public <TResultType> void finishExternalTask(@NonNull String workerId, @NonNull String externalTaskId, @NonNull TResultType result, Identity identity) throws URISyntaxException, IOException, InterruptedException
    {
        var requestAuthHeaders = createRequestAuthHeaders(identity);

        URI url;

        try
        {
            url = buildUrl("/external_tasks/:external_task_id/finish".replace(":external_task_id", externalTaskId), 0, 0, null, null);
        }
        catch (JsonProcessingException e)
        {
            throw new RuntimeException("Uncaught", e); //impossible
        }

        // The payload is generic over the result type, so any result object goes into the body
        // unchanged for DynamicBodyPublisher to write.
        var body = new ExternalTaskRequestPayloads.FinishExternalTaskRequestPayload<TResultType>();
        body.setWorkerId(workerId);
        body.setResult(result);

        var request = HttpRequest.newBuilder().uri(url).header("Content-Type", "application/json").PUT(new DynamicBodyPublisher<ExternalTaskRequestPayloads.FinishExternalTaskRequestPayload<TResultType>>(body)).version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();

        var httpResponse = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // As in handleError, any status outside 2xx throws, so the caller learns that the task
        // wasn't finished.
        if (httpResponse.statusCode() / 100 != 2)
        {
            throw new RuntimeException(httpResponse.statusCode() + ":" + httpResponse.body());
        }
    }
}
