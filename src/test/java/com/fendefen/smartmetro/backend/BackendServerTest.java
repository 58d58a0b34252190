package com.fendefen.smartmetro.backend;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BackendServerTest {
    private static final String PHONE = "13812345678";
    private final OkHttpClient client = new OkHttpClient();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String path, String token, Object... params) throws Exception {
        Request.Builder request = new Request.Builder().url(server.getBaseUrl() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), BackendServer.Json.write(BackendServer.obj(params))));
        if (token != null) request.header("UCITY_USER_TOKEN", token);
        try (Response response = client.newCall(request.build()).execute()) {
            return (Map<String, Object>) BackendServer.Json.parse(response.body().string());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> reply) {
        assertEquals(reply.toString(), 200, reply.get("Code"));
        return (Map<String, Object>) reply.get("Data");
    }

    @Test
    public void registerLoginAndProfile() throws Exception {
        data(post("/ucity/push/passcode/mobilephone", null, "Mobilephone", PHONE, "PasscodeType", "2"));
        data(post("/ucity/user/open/register", null, "Mobilephone", PHONE, "Passcode", server.lastPasscode(PHONE),
                "Password", "abc123", "DeviceType", "7", "PasscodeType", "2"));

        Map<String, Object> wrong = post("/ucity/user/open/login", null, "LoginName", PHONE, "Password", "abc999");
        assertEquals(BackendServer.WRONG_PASSWORD, wrong.get("Code"));

        String token = (String) data(post("/ucity/user/open/login", null, "LoginName", PHONE, "Password", "abc123",
                "PasscodeType", 1)).get("Token");
        Map<String, Object> profile = data(post("/portal/user/person/21/profile", token));
        assertEquals(PHONE, profile.get("Mobilephone"));
        assertEquals(0, profile.get("Role"));
        assertEquals(false, profile.get("BindCard"));

        assertEquals(BackendServer.TOKEN_INVALID, post("/ucity/user/person/21/profile", null).get("Code"));
    }
}
