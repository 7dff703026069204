/*
 * Signs in through the device-code flow and checks the saved account and a refresh. It then
 * uploads a skin and confirms that the bytes served at the account's skin URL are exactly the ones
 * uploaded.
 */
package is.dorrono.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MicrosoftAuthTest {

    /** Signs in with the device code, approving it on the verification page once the first poll was pending. */
    static MicrosoftAuth.Account signIn(AtomicInteger polls) throws Exception {
        MicrosoftAuth.DeviceCode dc = MicrosoftAuth.startDeviceCode();
        // The callback runs on each poll and always returns false; on its second run it first
        // opens the verification page with the user code, which approves the sign-in.
        return MicrosoftAuth.pollDeviceCode(dc, s -> {}, () -> {
            if (polls.incrementAndGet() == 2) {
                try {
                    HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                            URI.create(dc.verificationUri() + "?code=" + dc.userCode())).build(),
                            HttpResponse.BodyHandlers.discarding());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return false;
        });
    }

    @Test
    void deviceCodeSignInIsSavedAndRefreshed() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        MicrosoftAuth.Account a = signIn(polls);
        // The callback ran twice: once while the sign-in was still pending, and once carrying the
        // approval.
        assertEquals(2, polls.get());
        assertEquals("IceTester", a.name);
        assertTrue(a.valid());

        MicrosoftAuth.Account saved = MicrosoftAuth.loadSaved();
        assertEquals(a.uuid, saved.uuid);
        // The saved account keeps the uuid but not the access token, so a refresh is needed to use
        // it.
        assertNull(saved.accessToken);
        MicrosoftAuth.Account refreshed = MicrosoftAuth.refresh(saved);
        assertTrue(refreshed.valid());
        assertEquals("IceTester", refreshed.name);
    }

    @Test
    void anUnknownRefreshTokenAsksToSignInAgain() {
        MicrosoftAuth.Account a = new MicrosoftAuth.Account();
        // A refresh token that was never issued.
        a.refreshToken = "not-issued";
        assertEquals("Innskráning rann út, skráðu þig inn aftur.",
                assertThrows(MicrosoftAuth.AuthException.class, () -> MicrosoftAuth.refresh(a)).getMessage());
    }

    @Test
    void uploadedSkinBecomesTheAccountsSkin(@TempDir Path dir) throws Exception {
        MicrosoftAuth.Account a = signIn(new AtomicInteger());
        // A 64x32 picture, the older skin height, is accepted.
        Path png = CosmeticsTest.png(dir, "nytt.png", 64, 32);
        assertEquals("Skinið er komið á IceTester!", Cosmetics.uploadSkin(png, true, a));
        // The URL is given with http, but the file is fetched over https.
        String url = MicrosoftAuth.skinUrl(a).replace("http://", "https://");
        byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        assertArrayEquals(Files.readAllBytes(png), served);

        // An invalid token is refused with 401 and an empty body, so no reason follows the code.
        a.accessToken = "expired";
        assertEquals("Mojang hafnaði skininu (401)", Cosmetics.uploadSkin(png, true, a));
    }
}
