/*
 * Calls MyHttpClient's POST and GET helpers directly against the fake server: a login returns a
 * client id, which is then sent as a query string to fetch the user's devices and their reader
 * eKeys. A second test checks the result when nothing is listening on the port.
 */
package com.synotor.app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.synotor.testutil.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;

import stubs.FakeServer;

public class MyHttpClientTest extends AppTestBase {

    private static final String DEV_KEY = "0123456789ABCDEF0123456789ABCDEF";
    private FakeServer server;

    @Before
    public void setUp() throws Exception {
        // The server is shared, so it is cleared before each test and only this user and device
        // exist.
        server = FakeServer.shared();
        server.reset();
        server.addUser("13800000001", "secret", "Ann");
        server.addDevice("13800000001", "SN0001", "AA:BB:CC:DD:EE:01", 1, "Front door", DEV_KEY);
    }

    private JSONObject login(String password) throws Exception {
        JSONObject body = new JSONObject().put("username", "13800000001").put("password", password);
        // connectPost returns the parsed JSON reply, in which ret 0 marks success.
        return MyHttpClient.connectPost(server.url() + "/doormaster/app/connection", body);
    }

    @Test
    public void storedUserLogsInAndGetsItsDevices() throws Exception {
        JSONObject reply = login("secret");
        assertEquals(0, reply.getInt("ret"));
        String clientId = reply.getJSONObject("data").getString("client_id");
        assertEquals(server.clientId("13800000001"), clientId);

        // The second argument is the query string; null is passed where none is needed.
        JSONObject rid = MyHttpClient.connectGet(server.url() + "/doormaster/app/users/userinfo/rid", "client_id=" + clientId);
        JSONArray devices = rid.getJSONArray("data");
        assertEquals(1, devices.length());
        assertEquals("SN0001", devices.getJSONObject(0).getString("dev_sn"));
        JSONObject reader = devices.getJSONObject(0).getJSONArray("reader").getJSONObject(0);
        // The eKey handed out begins with the device key followed by the user's number.
        assertTrue(reader.getString("ekey").startsWith(DEV_KEY + "13800000001"));
    }

    @Test
    public void nothingListeningGivesMinusOne() throws Exception {
        // Port 0 asks the system for a free port; closing the socket leaves that port with no
        // listener, so the request cannot connect and the helper is expected to report ret -1
        // instead of throwing.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        JSONObject reply = MyHttpClient.connectGet("http://127.0.0.1:" + port + "/doormaster/app/versions", null);
        assertEquals(-1, reply.getInt("ret"));
    }
}
