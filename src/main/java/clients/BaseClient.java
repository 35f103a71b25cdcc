/*
 * Holds what the engine clients share: the engine URL, the caller's identity, one HttpClient and
 * an optional SocketIoManager. It also holds the request helpers that subclasses chain. A request
 * runs createRequestAuthHeaders, then buildUrl, which may pass through
 * encodeQueryAndAddParametersToUrl, encodeValue and encodeURIComponent before addParameterToUrl
 * appends each pair. Methods taking an Identity fall back to the client's own identity on null.
 * Without a SocketIoManager, the status and disconnect methods give a fixed answer or do nothing,
 * while the subscription helpers call the manager directly.
 */
package clients;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import dataModels.iam.Identity;

import engineEvents.Subscription;

import errors.UnauthorizedError;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lib.SocketIoManager;

import lombok.NonNull;

import utility.UriUtils;

public class BaseClient implements IBaseClient 
{
	/**
	 * Set once in the constructor as engineUrl extended by the fixed API path; every URL built by
	 * buildUrl starts here.
	 */
	private final URI baseUrl;
	private final URI engineUrl;
	public final Identity identity;

	protected HttpClient httpClient;
	
    protected SocketIoManager socketIoManager;

	protected BaseClient(@NonNull URI engineUrl, @NonNull Identity identity, SocketIoManager socketIoManager) throws UnknownHostException, URISyntaxException
	{
		this.engineUrl = engineUrl;
		this.identity = identity;
		this.socketIoManager = socketIoManager;
		
		baseUrl = UriUtils.extendPath(engineUrl, "atlas_engine/api/v1");		
		
		this.httpClient = HttpClient.newBuilder().build();
	}	
	
	@Override
	public boolean connected()
    {
    	// Without a socket manager the client only speaks HTTP, so it counts as connected.
    	// isSocketConnected answers false in the same case.
    	if(socketIoManager == null)
    	{
    		return true; //pure http client is always connected
    	}
    	
    	Socket socketIoClient = socketIoManager.getSocketForIdentity(this.identity);
        return socketIoClient == null ? false : socketIoClient.connected();
    }
	
	@Override
	public URI getEngineUrl() 
	{
		return this.engineUrl;
	}
	
	@Override
    public boolean isSocketConnected(Identity identity)
    {
		// Without a SocketIoManager there is no socket to be connected.
		if(socketIoManager == null)
    	{
    		return false;
    	}
		
		Identity identityToUse = identity == null ? this.identity : identity;
		
		Socket socketIoClient = socketIoManager.getSocketForIdentity(identityToUse);
        return socketIoClient == null ? false : socketIoClient.connected();
    }

	@Override
    public void disconnectSocket(@NonNull Identity identity)
    {
		if(socketIoManager == null)
    	{
    		return;
    	}
		
		socketIoManager.disconnectSocket(identity);
    }
	
	@Override
	public void close() throws Exception 
	{
		if(socketIoManager == null)
    	{
    		return;
    	}
		
		socketIoManager.close();
	}

	@NonNull
	protected <TQuery, TSort> URI buildUrl(@NonNull String url, int offset, int limit, TQuery query, TSort sortSettings) throws JsonProcessingException, URISyntaxException, UnsupportedEncodingException
	{
		var finalUrl = this.baseUrl;

		// The field itself stays unchanged; the http scheme is filled in on each call when
		// engineUrl came without one.
		if(finalUrl.getScheme() == null)
		{
			finalUrl = UriUtils.replaceInUri(finalUrl, "http", null, null, null, null);
		}
		
		finalUrl = UriUtils.extendPath(finalUrl, url);

		// Parameters go on in a fixed order: query properties, then sortSettings, then offset,
		// then limit. Example: offset 20 and limit 10 with no query or sort give
		// offset=20&limit=10, while 0 or negative values add nothing.
		if (query != null)
		{
			finalUrl = encodeQueryAndAddParametersToUrl(finalUrl, query);
		}

		if (sortSettings != null)
		{
			// The whole sort object goes out as one JSON string, uri-component encoded, under the
			// single parameter sortSettings.
			String jsonString = new ObjectMapper().writeValueAsString(sortSettings);
			String encodedSortSettings = encodeURIComponent(jsonString);

			finalUrl = addParameterToUrl(finalUrl, "sortSettings", encodedSortSettings);
		}

		if (offset > 0)
		{
			finalUrl = addParameterToUrl(finalUrl, "offset", offset);
		}

		if (limit > 0)
		{
			finalUrl = addParameterToUrl(finalUrl, "limit", limit);
		}

		return finalUrl;
	}

	protected String[] createRequestAuthHeaders(Identity identity)
    {
    	Identity identityToUse = identity == null ? this.identity : identity;
    	
    	// Names and values alternate in one flat list, the form
    	// HttpRequest.Builder.headers(String...) takes. Example: token t, no anonymous session id
    	// and user id u give [Authorization, Bearer t, user-id, u].
    	var requestAuthHeaders = new LinkedList<String>();
    	
    	requestAuthHeaders.add("Authorization");
    	requestAuthHeaders.add("Bearer " + identityToUse.getToken());
	
       	if(identityToUse.getAnonymousSessionId() != null)
       	{
       		requestAuthHeaders.add("anonymous-session-id");
       		requestAuthHeaders.add(identityToUse.getAnonymousSessionId());	
       	}
       	
       	if(identityToUse.getUserId() != null)
       	{
       		requestAuthHeaders.add("user-id");
       		requestAuthHeaders.add(identityToUse.getUserId());	
       	}
       	
        return requestAuthHeaders.toArray(new String[requestAuthHeaders.size()]);
    }
	
	@NonNull
    protected Subscription createSocketIoSubscription(@NonNull String route, @NonNull Emitter.Listener callback, Boolean subscribeOnce, Identity identity) throws UnauthorizedError, URISyntaxException
    {
		Identity identityToUse = identity == null ? this.identity : identity;
		
		// A null identity falls back to the client's own, and a null subscribeOnce is passed on as
		// false.
		return socketIoManager.createSocketIoSubscription(identityToUse, route, callback, subscribeOnce == null ? false : subscribeOnce);
    }
	
    protected void removeSocketIoSubscription(@NonNull Subscription subscription, Identity identity)
    {
    	Identity identityToUse = identity == null ? this.identity : identity;
    	
    	socketIoManager.removeSocketIoSubscription(identityToUse, subscription);
    }

	@NonNull
	protected <TValue> URI addParameterToUrl(@NonNull URI url, @NonNull String parameterName, @NonNull TValue parameterValue) throws URISyntaxException
	{
		// The value is inserted through its toString as given into the raw query, so callers pass it
		// already encoded. An existing query is kept and the new pair is joined with '&'.
		String  appendQuery = parameterName + "=" + parameterValue;
		
		String newQuery = url.getRawQuery();
		
		if(newQuery == null) {
			newQuery = appendQuery;
		} else {
			newQuery += "&" + appendQuery;
		}
		
		return UriUtils.replaceInUri(url, null, null, null, newQuery, null);
	}

	@NonNull
	private <TQuery> URI encodeQueryAndAddParametersToUrl(@NonNull URI url, @NonNull TQuery query) throws JsonProcessingException, URISyntaxException, UnsupportedEncodingException
	{		
		// Jackson turns the query object into a map of its properties. Null-valued properties are
		// skipped and add no parameter. Arrays arrive as lists. Dates are handed on as they are,
		// not as epoch millis, so encodeValue formats them.
		var dateModule = new SimpleModule().addSerializer(Date.class, new StdSerializer<Date>(Date.class)
		{
			@Override
			public void serialize(Date value, JsonGenerator generator, SerializerProvider provider) throws IOException
			{
				generator.writeEmbeddedObject(value);
			}
		});
		var map = (Map<?, ?>) new ObjectMapper().registerModule(dateModule).convertValue(query, Map.class);		
		
		// Each non-null property becomes one parameter named after its map key.
		for(var param : map.entrySet())
		{
			String paramName = param.getKey().toString();
			var paramValue = param.getValue();
			
			if(paramValue == null)
			{
				continue;
			}
			
			String encodedParameter;
			
			// List elements are encoded one by one and joined with a raw comma, so commas inside
			// an element become %2C. Example: a list of 1 and 2 under ids gives ids=1,2.
			if (paramValue instanceof List)
			{
				var paramArray = ((List<?>) paramValue).toArray();
				var encodedParams = new String[paramArray.length];
				
				for(int i = 0; i < paramArray.length; ++i)
				{
					encodedParams[i] = encodeValue(paramArray[i]);
				}
				encodedParameter = String.join(",", encodedParams);	
			}
			else
			{
				encodedParameter = encodeValue(paramValue);
			}
			
			url = addParameterToUrl(url, paramName, encodedParameter);
		}
		
		return url;
	}

	@NonNull
	private <TValue> String encodeValue(@NonNull TValue value) throws JsonProcessingException, UnsupportedEncodingException 
	{
		// These three types are encoded from their toString, so a String goes in without JSON
		// quotes. Other types, such as Long or nested objects, take the JSON path below.
		if (value instanceof String || value instanceof Integer || value instanceof Boolean)
		{
			return encodeURIComponent(value);
		}
		
		if(value instanceof Date)
    	{
    		// Dates are formatted with milliseconds and a zone offset, computed in the CET zone;
    		// the colons and plus sign are then percent-encoded.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    		
            sdf.setTimeZone(TimeZone.getTimeZone("CET"));
            
            return encodeURIComponent(sdf.format(value));
    	}
		
		String stringifiedValue = new ObjectMapper().writeValueAsString(value);

		return encodeURIComponent(stringifiedValue);
	}

	/**
	 * @return the uri encoded string of the object.
	 */
	@NonNull
	private <TValue> String encodeURIComponent(@NonNull TValue value) throws UnsupportedEncodingException
	{
		var component = value.toString();

		// URLEncoder does form encoding, so adjust its result to plain uri component encoding
		String result = URLEncoder.encode(component, "UTF-8");
		// URLEncoder turns a space into + but a literal plus into %2B, so this replace touches
		// only spaces. Example: a b(c) encodes to a+b%28c%29, then a%20b%28c%29, and the reverts
		// below give a%20b(c).
		result = result.replace("+", "%20");
		result = revertEncode(result, '~');
		result = revertEncode(result, '\'');
		result = revertEncode(result, '(');
		result = revertEncode(result, ')');
		result = revertEncode(result, '!');

		return result;
	}

	@NonNull
	private String revertEncode(@NonNull String value, char character) throws UnsupportedEncodingException
	{
		// Encodes the single character to learn its escape, such as %28 for '(', then swaps each
		// occurrence back to the plain character.
		var enc = URLEncoder.encode("" + character, "UTF-8");
		return value.replace(enc, "" + character);
	}
}
