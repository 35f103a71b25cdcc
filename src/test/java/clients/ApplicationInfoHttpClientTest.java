/*
 * Checks that the engine's name and version are read and that the authority address it reports is
 * the same URL the client uses.
 */
package clients;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ApplicationInfoHttpClientTest extends EngineTest {
    @Test
    void readsTheEnginesInfoAndAuthority() throws Exception {
        var info = client.applicationInfo.getApplicationInfo();

        assertEquals("engine stand-in", info.getName());
        assertEquals("1.0.0", info.getVersion());
        assertEquals(engineUrl, client.applicationInfo.getAuthorityAddress());
    }
}
