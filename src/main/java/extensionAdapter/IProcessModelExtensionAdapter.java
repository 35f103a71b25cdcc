/*
 * Operations on deployed process models: listing and reading them, starting instances, deleting a
 * model's definition, and enabling or disabling a model. Reads and starts take the identity as a
 * parameter, while getAll and deleteDefinitionByProcessModelId use an options object. The start
 * methods take a ProcessStartOptions whose initialToken becomes the first payload. The AndAwait
 * variants return a response whose endEventId and tokenPayload give the end event reached and the
 * final token.
 */
package extensionAdapter;

import dataModels.iam.Identity;
import dataModels.processDefinitions.ProcessDefinition;
import dataModels.processInstance.ProcessStartOptions;
import dataModels.processInstance.ProcessStartResponse;

import java.io.IOException;
import java.net.URISyntaxException;

import lombok.Data;

/**
 * A null identity stands for the client's own identity.
 */
public interface IProcessModelExtensionAdapter
{
	ProcessDefinition.ProcessModelList getAll(ProcessModelQueryOptions options) throws IOException, InterruptedException, URISyntaxException;

	ProcessDefinition.ProcessModel getById(String processModelId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	ProcessDefinition.ProcessModel getByProcessInstanceId(String processInstanceId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	<TPayload> ProcessStartResponse startProcessInstance(ProcessStartOptions<TPayload> options, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	<TPayload> ProcessStartResponse startProcessInstanceAndAwaitEndEvent(ProcessStartOptions<TPayload> options, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	<TPayload> ProcessStartResponse startProcessInstanceAndAwaitSpecificEndEvent(ProcessStartOptions<TPayload> options, String endEventId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	void deleteDefinitionByProcessModelId(String processModelId, DeleteDefinitionByProcessModelIdOptions options) throws IOException, InterruptedException, URISyntaxException;

	void enableProcessModel(String processModelId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	void disableProcessModel(String processModelId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	/**
	 * An offset or limit of 0 is not sent.
	 */
	@Data
	class ProcessModelQueryOptions
	{
		/**
		 * Both default to 0, so an options object left untouched asks getAll for no offset and no
		 * limit.
		 */
		private int offset;
		private int limit;
	}

	/**
	 * force deletes a model that still has running instances; deleteAllRelatedData deletes its instances too.
	 */
	@Data
	class DeleteDefinitionByProcessModelIdOptions
	{
		private Identity identity;
		/**
		 * Boolean, not boolean, so each flag can stay null when not chosen.
		 */
		private Boolean force;
		private Boolean deleteAllRelatedData;
	}
}
