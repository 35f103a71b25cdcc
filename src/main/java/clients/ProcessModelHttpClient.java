/*
 * Implements the process-model adapter as blocking HTTP calls. It lists and fetches models, starts
 * instances, deletes definitions and enables or disables a model. Each method builds auth headers
 * with createRequestAuthHeaders and a path with buildUrl, then sends an HTTP/1.1 request that
 * accepts JSON. The reply is either mapped to a type through DynamicBodyHandler or discarded. The
 * three start methods post the same request to the same path and differ only in the callback type,
 * plus an end event id for the last. Shared state is what BaseClient holds, notably httpClient and
 * identity; this class adds none and imposes no call order.
 */
package clients;

import com.fasterxml.jackson.core.JsonProcessingException;

import dataModels.iam.Identity;
import dataModels.processDefinitions.ProcessDefinition;
import dataModels.processInstance.ProcessStartOptions;
import dataModels.processInstance.ProcessStartResponse;

import extensionAdapter.IProcessModelExtensionAdapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import lib.SocketIoManager;

import lombok.NonNull;

import utility.DynamicBodyHandler;
import utility.DynamicBodyPublisher;

public class ProcessModelHttpClient extends BaseClient implements IProcessModelExtensionAdapter {

	/**
	 * Protected like its sibling client; the arguments pass unchanged to BaseClient.
	 */
	protected ProcessModelHttpClient(@NonNull URI engineUrl,
					@NonNull Identity identity, SocketIoManager socketIoManager) throws UnknownHostException, URISyntaxException {
		super(engineUrl, identity, socketIoManager);
	}

	@Override
	public ProcessDefinition.ProcessModelList getAll(ProcessModelQueryOptions options)
					throws IOException, InterruptedException, URISyntaxException {
		// Headers are built from the inherited identity field, since this method receives only
		// options. With null options, offset and limit fall back to zero, and no query or sort is
		// ever passed.
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_models", options == null ? 0 : options.getOffset(),
							options == null ? 0 : options.getLimit(), null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		HttpRequest request = HttpRequest.newBuilder()
			      							.uri(url)
			      							.GET()
			      							.version(HttpClient.Version.HTTP_1_1)
			      							.header("accept", "application/json")
			      							.headers(requestAuthHeaders)
			      							.build();
		// The JSON body is mapped onto ProcessModelList.
		HttpResponse<ProcessDefinition.ProcessModelList> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessDefinition.ProcessModelList.class));
		return httpResponse.body();
	}

	@Override
	public ProcessDefinition.ProcessModel getById(@NonNull String processModelId, Identity identity) throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			// The model id is inserted verbatim and the trailing slash is kept, e.g. "m1" gives
			// "/process_models/m1/".
			url = buildUrl("/process_models/:process_model_id/".replace(":process_model_id", processModelId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		HttpRequest request = HttpRequest.newBuilder()
								.uri(url)
								.GET()
								.version(HttpClient.Version.HTTP_1_1)
								.header("accept", "application/json").headers(requestAuthHeaders)
								.build();
		HttpResponse<ProcessDefinition.ProcessModel> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessDefinition.ProcessModel.class));
		return httpResponse.body();
	}

	@Override
	public ProcessDefinition.ProcessModel getByProcessInstanceId(@NonNull String processInstanceId, Identity identity) 
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			// Calls the same endpoint as ProcessInstanceHttpClient.getProcessModel, so both
			// clients resolve an instance id to its model in the same way.
			url = buildUrl("/process_instances/:process_instance_id/process_model".replace(":process_instance_id", processInstanceId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		HttpRequest request = HttpRequest.newBuilder()
							      .uri(url)
							      .GET()
							      .version(HttpClient.Version.HTTP_1_1)
							      .header("accept", "application/json").headers(requestAuthHeaders)
							      .build();
		HttpResponse<ProcessDefinition.ProcessModel> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessDefinition.ProcessModel.class));
		return httpResponse.body();
	}

	@Override
	public <TPayload> ProcessStartResponse startProcessInstance(@NonNull ProcessStartOptions<TPayload> options, Identity identity) 
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			// The model id is used twice: substituted into the path here and copied into the body
			// below. If getProcessModelId() returns null, String.replace throws
			// NullPointerException before any request is sent.
			url = buildUrl("/process_models/:process_model_id/start".replace(":process_model_id", options.getProcessModelId()),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);

		}
		// The request starts with CallbackOnProcessInstanceCreated and no end event id. It is then
		// filled with the correlation id, initial token, model id and start event id from options.
		ProcessStartOptions.ProcessStartRequest<TPayload> body = new ProcessStartOptions.ProcessStartRequest<>(ProcessStartOptions.StartCallbackType.CallbackOnProcessInstanceCreated, null);
		body.setCorrelationId(options.getCorrelationId());
		body.setInitialToken(options.getInitialToken());
		body.setProcessModelId(options.getProcessModelId());
		body.setStartEventId(options.getStartEventId());
		HttpRequest request = HttpRequest.newBuilder()
							      .uri(url)
							      .header("Content-Type", "application/json")
							      .POST(new DynamicBodyPublisher<>(body))
							      .version(HttpClient.Version.HTTP_1_1)
								  .header("accept", "application/json")
								  .headers(requestAuthHeaders)
							      .build();
		// send blocks the calling thread until the response arrives, and its JSON is mapped onto
		// ProcessStartResponse.
		HttpResponse<ProcessStartResponse> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessStartResponse.class));
		return httpResponse.body();
	}

	@Override
	public <TPayload> ProcessStartResponse startProcessInstanceAndAwaitEndEvent(@NonNull ProcessStartOptions<TPayload> options, Identity identity) 
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_models/:process_model_id/start".replace(":process_model_id", options.getProcessModelId()),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// Identical to startProcessInstance except for CallbackOnProcessInstanceFinished; the end
		// event id stays null because no particular end event is named.
		ProcessStartOptions.ProcessStartRequest<TPayload> body = new ProcessStartOptions.ProcessStartRequest<>(ProcessStartOptions.StartCallbackType.CallbackOnProcessInstanceFinished, null);
		body.setCorrelationId(options.getCorrelationId());
		body.setInitialToken(options.getInitialToken());
		body.setProcessModelId(options.getProcessModelId());
		body.setStartEventId(options.getStartEventId());
		HttpRequest request = HttpRequest.newBuilder()
							      .uri(url)
							      .header("Content-Type", "application/json")
							      .POST(new DynamicBodyPublisher<>(body))
							      .version(HttpClient.Version.HTTP_1_1)
								  .header("accept", "application/json")
								  .headers(requestAuthHeaders)
							      .build();
		HttpResponse<ProcessStartResponse> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessStartResponse.class));
		return httpResponse.body();
	}

	@Override
	public <TPayload> ProcessStartResponse startProcessInstanceAndAwaitSpecificEndEvent(@NonNull ProcessStartOptions<TPayload> options,
					@NonNull String endEventId, Identity identity) 
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_models/:process_model_id/start".replace(":process_model_id", options.getProcessModelId()),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// Only this variant passes endEventId into the request, paired with
		// CallbackOnEndEventReached; the annotation rejects a null id up front.
		ProcessStartOptions.ProcessStartRequest<TPayload> body = new ProcessStartOptions.ProcessStartRequest<>(ProcessStartOptions.StartCallbackType.CallbackOnEndEventReached, endEventId);
		body.setCorrelationId(options.getCorrelationId());
		body.setInitialToken(options.getInitialToken());
		body.setProcessModelId(options.getProcessModelId());
		body.setStartEventId(options.getStartEventId());
		HttpRequest request = HttpRequest.newBuilder()
							      .uri(url)
							      .header("Content-Type", "application/json")
							      .POST(new DynamicBodyPublisher<>(body))
							      .version(HttpClient.Version.HTTP_1_1)
								  .header("accept", "application/json")
								  .headers(requestAuthHeaders)
							      .build();
		HttpResponse<ProcessStartResponse> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessStartResponse.class));
		return httpResponse.body();
	}

	@Override
	public void deleteDefinitionByProcessModelId(@NonNull String processModelId,
					DeleteDefinitionByProcessModelIdOptions options)
					throws IOException, InterruptedException, URISyntaxException {
		// With null options the headers are built from a null identity, leaving
		// createRequestAuthHeaders to handle that case.
		String[] requestAuthHeaders = createRequestAuthHeaders(options == null ? null : options.getIdentity());
		URI url = null;
		try {
			url = buildUrl("/process_models/:process_model_id".replace(":process_model_id", processModelId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// These options are nullable values rather than a plain boolean, so null omits a parameter
		// while an explicit false is still appended. For example, force=false with
		// delete_all_related_data unset adds only force=false.
		if (options != null && options.getForce() != null) {
			url = addParameterToUrl(url, "force", options.getForce());
		}
		if (options != null && options.getDeleteAllRelatedData() != null) {
			url = addParameterToUrl(url, "delete_all_related_data", options.getDeleteAllRelatedData());
		}
		HttpRequest request = HttpRequest.newBuilder()
									.uri(url)
									.DELETE()
									.version(HttpClient.Version.HTTP_1_1)
									.header("accept", "application/json")
									.headers(requestAuthHeaders)
									.build();
		// The response body is discarded; the method returns once the engine has answered.
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}

	@Override
	public void enableProcessModel(@NonNull String processModelId, Identity identity) throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_models/:process_model_id/enable".replace(":process_model_id", processModelId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// POSTs an empty string body with no Content-Type header, so the action is carried
		// entirely by the /enable path segment.
		HttpRequest request = HttpRequest.newBuilder()
							      .uri(url)
							      .POST(HttpRequest.BodyPublishers.ofString(""))
							      .version(HttpClient.Version.HTTP_1_1)
								  .header("accept", "application/json")
								  .headers(requestAuthHeaders)
							      .build();
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}

	@Override
	public void disableProcessModel(@NonNull String processModelId, Identity identity) throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_models/:process_model_id/disable".replace(":process_model_id", processModelId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// Mirrors enableProcessModel; the two requests differ only in the /disable path segment.
		HttpRequest request = HttpRequest.newBuilder()
							      .uri(url)
							      .POST(HttpRequest.BodyPublishers.ofString(""))
							      .version(HttpClient.Version.HTTP_1_1)
								  .header("accept", "application/json")
								  .headers(requestAuthHeaders)
							      .build();
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}

}
