package com.quamera.vcc.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quamera.vcc.model.InitParam;
import com.quamera.vcc.model.InitParamRequest;
import com.quamera.vcc.model.LogInRequest;
import com.quamera.vcc.model.User;
import com.quamera.vcc.utils.GeneralUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vccstub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceGeneratorTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer().start(0);
        System.setProperty(ServiceGenerator.SERVER_PROPERTY, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(ServiceGenerator.SERVER_PROPERTY);
    }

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

        assertEquals(6101, logIn(service, "JOHNTAN88", "Passw0rd2").getResponseCode());
    }
}
