/*
 * Operations on process instances: querying them with filter, sort and paging, reading the
 * definition and model an instance belongs to, changing its owner, and terminating, retrying and
 * deleting instances. query and retryProcessInstance read the identity from their options object
 * instead of a separate parameter. The tests call query with null options and retryProcessInstance
 * with options whose identity is unset.
 */
package extensionAdapter;

import dataModels.iam.Identity;
import dataModels.processDefinitions.ProcessDefinition;
import dataModels.processInstance.ProcessInstance;
import dataModels.processInstance.ProcessInstanceQuery;

import java.io.IOException;
import java.net.URISyntaxException;

import lombok.Data;

/**
 * A null identity stands for the client's own identity.
 */
public interface IProcessInstanceExtensionAdapter
{
	/**
	 * Only instances matching every set field of query come back; the options add sorting and
	 * paging, and totalCount counts all matches, not just the returned page, e.g. 3 with a limit
	 * of 1.
	 */
	ProcessInstance.ProcessInstanceList query(ProcessInstanceQuery query, ProcessInstanceQueryOptions options) throws URISyntaxException, IOException, InterruptedException;

	ProcessDefinition getProcessDefinition(String processInstanceId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	ProcessDefinition.ProcessModel getProcessModel(String processInstanceId, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	/**
	 * Afterwards the instance's ownerId shows the userId of newOwner, not its token.
	 */
	void transferOwnership(String processInstanceId, Identity newOwner, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	/**
	 * A terminated instance hands out no tasks until it is retried.
	 */
	void terminateProcessInstance(String processInstanceId, Identity identity) throws URISyntaxException, IOException, InterruptedException;

	void retryProcessInstance(String processInstanceId, ProcessInstanceRetryOptions options) throws URISyntaxException, IOException, InterruptedException;

	void deleteProcessInstances(String[] processInstanceIds, boolean deleteAllRelatedData, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	/**
	 * An offset or limit of 0 is not sent.
	 */
	@Data
	class ProcessInstanceQueryOptions
	{
		/**
		 * Both default to 0, so an options object left untouched sends neither.
		 */
		private int offset;
		private int limit;
		private ProcessInstanceQuery.ProcessInstanceSortSettings sortSettings;
		private Identity identity;
	}

	/**
	 * flowNodeInstanceId names the task to run again; unset, the step that stopped runs again.
	 */
	@Data
	class ProcessInstanceRetryOptions
	{
		private Identity identity;
		/**
		 * Given a task id, that step runs again with the payload it had before, not the result it
		 * passed on.
		 */
		private String flowNodeInstanceId;
		/**
		 * Boolean, not boolean, so it can stay null when not chosen.
		 */
		private Boolean updateProcessModel;
		/**
		 * Replaces the token the instance runs again with; the step that runs again gets it as its
		 * payload.
		 */
		private Object newStartToken;
	}
}
