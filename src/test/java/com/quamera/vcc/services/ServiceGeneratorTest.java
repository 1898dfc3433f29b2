/*
 * Logs in through MyService as built by ServiceGenerator, against the stub service, in the app's
 * two steps. First it fetches an RSA modulus and exponent for the user, then it posts the password
 * encrypted with them by GeneralUtils.encrypt. A right password gives a token and the user's data,
 * and a wrong one gives code 6101.
 */
package com.quamera.vcc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quamera.vcc.StubServiceRule;
import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.LogInRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.utils.GeneralUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ServiceGeneratorTest {
    @Rule
    public final StubServiceRule service = new StubServiceRule();

    /**
     * toBlocking().single() waits for each observable's one answer, so the key is fetched before
     * the login is sent.
     */
    private User logIn(MyService service, String userId, String password) {
        InitParam key = service.initParam(new InitParamRequest(userId)).toBlocking().single();
        LogInRequest request = new LogInRequest(userId);
        request.setEncryptedPwd(GeneralUtils.encrypt(key.getModulusValue(), key.getExponentValue(), password));
        return service.logIn(request).toBlocking().single();
    }

    @Test
    public void theSettingSendsTheCallsToTheServerWhichChecksTheEncryptedPassword() {
        MyService service = ServiceGenerator.createService(MyService.class);

        User user = logIn(service, "JOHNTAN88", "Passw0rd1");
        assertEquals(0, user.getResponseCode());
        assertNotNull(user.getToken());
        assertEquals("PER", user.getUserType());
        assertEquals(3, user.getVehicles().size());

        // A wrong password comes back as response code 6101 in the answer, not as an exception.
        assertEquals(6101, logIn(service, "JOHNTAN88", "Passw0rd2").getResponseCode());
    }
}
