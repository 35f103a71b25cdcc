package clients;

import dataModels.iam.Identity;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

import lib.SocketIoManager;

import lombok.NonNull;

/**
 * The entry point of the library: the engine's HTTP clients for one engine and identity, sharing
 * one SocketIoManager.
 */
public class Client
{
	/**
	 * The identity used where no other is given, e.g. by a worker whose config names none.
	 */
	public static final Identity dummyIdentity = new Identity("dummy_token", "dummy_user", null);

	public final ApplicationInfoHttpClient applicationInfo;
	public final ExternalTaskApiHttpClient externalTasks;
	public final ProcessInstanceHttpClient processInstances;
	public final ProcessModelHttpClient processModels;

	/**
	 * All four clients share one SocketIoManager, so each identity opens one socket across them. A
	 * null argument throws NullPointerException.
	 */
	public Client(@NonNull URI engineUrl, @NonNull Identity identity) throws UnknownHostException, URISyntaxException
	{
		SocketIoManager socketIoManager = new SocketIoManager(engineUrl);

		this.applicationInfo = new ApplicationInfoHttpClient(engineUrl, identity, socketIoManager);
		this.externalTasks = new ExternalTaskApiHttpClient(engineUrl, identity, socketIoManager);
		this.processInstances = new ProcessInstanceHttpClient(engineUrl, identity, socketIoManager);
		this.processModels = new ProcessModelHttpClient(engineUrl, identity, socketIoManager);
	}
}
