package extensionAdapter;

import dataModels.externalTasks.ExternalTask;
import dataModels.externalTasks.ExternalTaskError;
import dataModels.iam.Identity;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * A null identity stands for the client's own identity.
 */
public interface IExternalTaskExtensionAdapter
{
	/**
	 * @return the topics of all deployed process models.
	 */
	String[] getAllDeployedTopics(Identity identity) throws URISyntaxException, IOException, InterruptedException;

	/**
	 * Locks up to maxTasks open tasks of the topics for the worker, waiting up to longPollingTimeout ms for one.
	 *
	 * @param externalTaskWithPayloadClass the array class of an ExternalTask subclass that names the payload type.
	 */
	<TPayload, TExternalTask extends ExternalTask<TPayload>> ExternalTask<TPayload>[] fetchAndLockExternalTasks(String workerId, String[] topicNames, int maxTasks, int longPollingTimeout, int lockDuration, Pattern payloadFilter, Identity identity, Class<TExternalTask[]> externalTaskWithPayloadClass) throws URISyntaxException, IOException, InterruptedException;

	/**
	 * Only the worker holding the lock may extend it; another fails with a RuntimeException whose
	 * message starts with "409:".
	 */
	void extendLock(String workerId, String externalTaskId, int additionalDuration, Identity identity) throws IOException, InterruptedException, URISyntaxException;

	/**
	 * Only the lock holder may report; the instance then enters state error with this error and
	 * hands out no more tasks.
	 */
	void handleError(String workerId, String externalTaskId, ExternalTaskError error, Identity identity) throws URISyntaxException, IOException, InterruptedException;

	<TResultType> void finishExternalTask(String workerId, String externalTaskId, TResultType result, Identity identity) throws URISyntaxException, IOException, InterruptedException;
}
