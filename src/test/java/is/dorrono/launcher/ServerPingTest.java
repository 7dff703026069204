/*
 * Pings one host on port 25565 and expects 3 players online out of 100.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ServerPingTest {
    @Test
    void pingShowsThePlayerCountOfTheServer() throws Exception {
        ServerPing.Result r = ServerPing.ping("mc.game-server.example", 25565);
        assertEquals(3, r.online());
        assertEquals(100, r.max());
    }
}
