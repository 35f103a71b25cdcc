package extensionAdapter;

import dataModels.ApplicationInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Unlike the other adapters, its methods take no identity argument.
 */
public interface IApplicationInfoExtensionAdapter
{
	/**
	 * @return the name and version of the engine.
	 */
	ApplicationInfo getApplicationInfo() throws IOException, InterruptedException, URISyntaxException;

	/**
	 * @return the address of the authority that issues the engine's tokens.
	 */
	URI getAuthorityAddress() throws URISyntaxException, IOException, InterruptedException;
}
