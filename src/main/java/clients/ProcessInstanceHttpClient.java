/*
 * Implements the process-instance adapter as blocking HTTP calls against the engine URI passed to
 * BaseClient. Every method follows the same steps: build auth headers from an identity, build the
 * URL with the inherited buildUrl, optionally append query parameters, and send an HTTP/1.1
 * request. The reply is then either mapped to a model class or discarded. The class keeps no state
 * of its own beyond what BaseClient holds, so the methods need no particular call order. JSON
 * errors while building a URL are rethrown unchecked, while network failure and interruption
 * surface as the declared checked exceptions.
 */
package clients;

import com.fasterxml.jackson.core.JsonProcessingException;

import dataModels.iam.Identity;
import dataModels.processDefinitions.ProcessDefinition;
import dataModels.processInstance.ProcessInstance;
import dataModels.processInstance.ProcessInstanceQuery;

import extensionAdapter.IProcessInstanceExtensionAdapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;

import lib.SocketIoManager;

import lombok.Data;
import lombok.NonNull;

import utility.DynamicBodyHandler;
import utility.DynamicBodyPublisher;

public class ProcessInstanceHttpClient extends BaseClient implements IProcessInstanceExtensionAdapter {
	/**
	 * Protected, so only this package or subclasses can create the client; all three arguments go
	 * unchanged to BaseClient, and socketIoManager carries no non-null check here.
	 */
	protected ProcessInstanceHttpClient(@NonNull URI engineUrl,
					@NonNull Identity identity, SocketIoManager socketIoManager)
					throws UnknownHostException, URISyntaxException {
		super(engineUrl, identity, socketIoManager);

	}
	@Override
	public ProcessInstance.ProcessInstanceList query(@NonNull ProcessInstanceQuery query,
					ProcessInstanceQueryOptions options)
					throws URISyntaxException, IOException, InterruptedException {
		// A null options object yields no sort settings, no per-call identity and an offset and
		// limit of zero. Each value is guarded separately so null options are never dereferenced.
		ProcessInstanceQuery.ProcessInstanceSortSettings sortSettings = options == null ? null : options.getSortSettings();
		String[] requestAuthHeaders = createRequestAuthHeaders(options == null ? null : options.getIdentity());
		URI url = null;
		try {
			// buildUrl declares JsonProcessingException, which this method's throws clause does
			// not list, so it is caught and rewrapped as a RuntimeException.
			url = buildUrl("/process_instances/query", options == null ? 0 : options.getOffset(),
							options == null ? 0 : options.getLimit(), query, sortSettings);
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
		// send blocks until the whole response has arrived, and DynamicBodyHandler maps the JSON
		// body onto a ProcessInstanceList.
		HttpResponse<ProcessInstance.ProcessInstanceList> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessInstance.ProcessInstanceList.class));
		return httpResponse.body();
	}
	@Override
	public ProcessDefinition getProcessDefinition(@NonNull String processInstanceId, Identity identity)
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			// String.replace substitutes the id verbatim, e.g. id "abc" gives
			// "/process_instances/abc/process_definition". Zeros and nulls fill the offset, limit,
			// query and sort arguments because this path takes none of them.
			url = buildUrl("/process_instances/:process_instance_id/process_definition".replace(":process_instance_id", processInstanceId),
							0, 0, null, null);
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
		HttpResponse<ProcessDefinition> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessDefinition.class));
		return httpResponse.body();
	}
	@Override
	public ProcessDefinition.ProcessModel getProcessModel(@NonNull String processInstanceId, Identity identity)
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			// Same endpoint that ProcessModelHttpClient.getByProcessInstanceId calls, with the
			// reply mapped onto ProcessModel.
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
								.header("accept", "application/json")
								.headers(requestAuthHeaders)
								.build();
		HttpResponse<ProcessDefinition.ProcessModel> httpResponse = httpClient.send(request, new DynamicBodyHandler<>(ProcessDefinition.ProcessModel.class));
		return httpResponse.body();
	}
	@Override
	public void transferOwnership(@NonNull String processInstanceId, @NonNull Identity newOwner, Identity identity)
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_instances/:process_instance_id/change_owner".replace(":process_instance_id", processInstanceId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// The new owner is placed under the single key newOwner, and the map is handed to
		// DynamicBodyPublisher as a JSON body.
		HashMap<String, Object> body = new HashMap<>();
		body.put("newOwner", newOwner);
		HttpRequest request = HttpRequest.newBuilder()
								.uri(url)
								.header("Content-Type", "application/json")
								.PUT(new DynamicBodyPublisher<>(body))
								.version(HttpClient.Version.HTTP_1_1)
								.header("accept", "application/json")
								.headers(requestAuthHeaders)
								.build();
		// The response body is discarded, so the method returns nothing once the engine has
		// answered.
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}
	@Override
	public void terminateProcessInstance(@NonNull String processInstanceId, Identity identity)
					throws URISyntaxException, IOException, InterruptedException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_instances/:process_instance_id/terminate".replace(":process_instance_id", processInstanceId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// A literal empty JSON object is sent as the PUT body; unlike the other write calls, no
		// Content-Type header is set.
		HttpRequest request = HttpRequest.newBuilder()
								.uri(url)
								.PUT(HttpRequest.BodyPublishers.ofString("{}"))
								.version(HttpClient.Version.HTTP_1_1)
								.header("accept", "application/json")
								.headers(requestAuthHeaders)
								.build();
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}
	@Override
	public void retryProcessInstance(@NonNull String processInstanceId, ProcessInstanceRetryOptions options)
					throws URISyntaxException, IOException, InterruptedException {
		String[] requestAuthHeaders = createRequestAuthHeaders(options == null ? null : options.getIdentity());
		URI url = null;
		try {
			url = buildUrl("/process_instances/:process_instance_id/retry".replace(":process_instance_id", processInstanceId),
							0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// Each optional retry parameter is appended only when present, so unset fields never
		// appear in the URL.
		if (options != null && options.getFlowNodeInstanceId() != null) {
			url = addParameterToUrl(url, "flow_node_instance_id", options.getFlowNodeInstanceId());
		}
		if (options != null && options.getUpdateProcessModel() != null) {
			url = addParameterToUrl(url, "update_process_model", options.getUpdateProcessModel());
		}
		// The local class captures options, which is effectively final, so the body has a
		// newStartToken field that is null when options or its token is absent. Lombok @Data adds
		// the accessors.
		@Data
		class Body {
			public Object newStartToken = options == null ? null : options.getNewStartToken();
		}
		HttpRequest request = HttpRequest.newBuilder()
								.uri(url)
			      				.header("Content-Type", "application/json")
								.PUT(new DynamicBodyPublisher<>(new Body()))
								.version(HttpClient.Version.HTTP_1_1)
								.header("accept", "application/json")
								.headers(requestAuthHeaders)
								.build();
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}
	@Override
	public void deleteProcessInstances(@NonNull String[] processInstanceIds, boolean deleteAllRelatedData, Identity identity)
					throws IOException, InterruptedException, URISyntaxException {
		String[] requestAuthHeaders = createRequestAuthHeaders(identity);
		URI url = null;
		try {
			url = buildUrl("/process_instances", 0, 0, null, null);
		}
		catch (JsonProcessingException e) {
			throw new RuntimeException("Uncaught" ,e);
		}
		// Ids are joined with semicolons into a single parameter, e.g. {"a","b"} becomes "a;b"; an
		// empty array yields an empty string.
		String serializedProcessInstanceIds = String.join(";", processInstanceIds);
		url = addParameterToUrl(url, "process_instance_ids", serializedProcessInstanceIds);
		// The flag is appended only when true, so false is expressed by leaving the parameter out.
		if (deleteAllRelatedData) {
			url = addParameterToUrl(url, "delete_all_related_data", deleteAllRelatedData);
		}
		HttpRequest request = HttpRequest.newBuilder()
								.uri(url)
								.DELETE()
								.version(HttpClient.Version.HTTP_1_1)
								.header("accept", "application/json")
								.headers(requestAuthHeaders)
								.build();
		httpClient.send(request, HttpResponse.BodyHandlers.discarding());
	}
}
