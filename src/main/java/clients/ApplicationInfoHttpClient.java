/*
 * Fetches two read-only values from the engine's HTTP API: general application info from /info and
 * an authority address from /authority. Both methods take the same steps. They build auth headers
 * for the client's own identity, then a URL under the base API path with no query, sorting or
 * paging. They then send a GET over HTTP/1.1 that asks for JSON and decode the body through
 * DynamicBodyHandler into the target type.
 */
package clients;

import com.fasterxml.jackson.core.JsonProcessingException;

import dataModels.ApplicationInfo;
import dataModels.iam.Identity;

import extensionAdapter.IApplicationInfoExtensionAdapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;

import lib.SocketIoManager;

import lombok.NonNull;

import utility.DynamicBodyHandler;

public class ApplicationInfoHttpClient extends BaseClient implements IApplicationInfoExtensionAdapter
{	
	/**
	 * Has no access modifier, so only code in package clients can create this client. A null
	 * socketIoManager makes it a pure HTTP client.
	 */
	ApplicationInfoHttpClient(@NonNull URI engineUrl, @NonNull Identity identity, SocketIoManager socketIoManager) throws UnknownHostException, URISyntaxException
    {
    	super(engineUrl, identity, socketIoManager);
    }

	@Override
	public ApplicationInfo getApplicationInfo() throws IOException, InterruptedException, URISyntaxException 
	{
		var requestAuthHeaders = createRequestAuthHeaders(this.identity);
		
		URI url;
		
		try
		{
			// Offset and limit are 0 and the query and sort are null, so buildUrl adds no
			// parameters and reaches no Jackson call; the catch below can't fire.
			url = buildUrl("/info", 0, 0, null, null);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException("Uncaught", e); //impossible
		}
		
		var request = HttpRequest.newBuilder().uri(url).GET().version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();
		var httpResponse = httpClient.send(request, new DynamicBodyHandler<ApplicationInfo>(ApplicationInfo.class));
		
		return httpResponse.body();
	}

	@Override
	public URI getAuthorityAddress() throws URISyntaxException, IOException, InterruptedException
	{
		var requestAuthHeaders = createRequestAuthHeaders(this.identity);
		
		URI url;
		
		try
		{
			// Same call shape as in getApplicationInfo, so the same reasoning about the catch
			// holds.
			url = buildUrl("/authority", 0, 0, null, null);
		}
		catch (JsonProcessingException e)
		{
			throw new RuntimeException("Uncaught", e); //impossible
		}
		
		var request = HttpRequest.newBuilder().uri(url).GET().version(HttpClient.Version.HTTP_1_1).header("accept", "application/json").headers(requestAuthHeaders).build();
		var httpResponse = httpClient.send(request, new DynamicBodyHandler<URI>(URI.class));
		
		return httpResponse.body();
	}
}
