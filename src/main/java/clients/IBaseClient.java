package clients;

import dataModels.iam.Identity;

import java.net.URI;

/**
 * Being AutoCloseable allows try-with-resources. In BaseClient, close shuts the whole
 * SocketIoManager, and a client without one closes nothing and always reports connected.
 */
public interface IBaseClient extends AutoCloseable
{
	/**
	 * @return Whether the client is currently connected to the endpoint. Always returns true if the client is an http client.
	 */
	boolean connected();
	
	/**
	 * Returns the atlas engine endpoint this client is using. 
	 *
	 * @return the current engine endpoint this client is using.
	 */
	URI getEngineUrl();
	
	/**
	 * Indicates whether the socket for a given identity is open or closed.
	 * 
	 * @param identity - The identity of which the socket connection status should be returned.
	 * 
	 * @return Returns whether the socket for a given identity is connected, or not.
	 */
	boolean isSocketConnected(Identity identity);
	
	/**
	 * Closes the socket connection for the given identity.
	 * 
	 * @param identity - The identity of which the socket connection should be closed.
	 */
	void disconnectSocket(Identity identity);
}
