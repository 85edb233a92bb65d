package models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.RequestParams;
import com.vk.quiz.helpers.MultipartUploader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubserver.QuizServer;

/** The photo-check upload chain (PartnerHandler): upload server, multipart upload, save, through the app's parsers. */
public class PhotoUploadTest {
    private QuizServer server;
    private String token;
    private int userId;

    @Before
    public void startServer() throws Exception {
        server = QuizServer.start(0);
        JSONObject signIn = new JSONObject(read((HttpURLConnection) new URL(server.getBaseUrl() + "auth/token").openConnection()));
        token = signIn.getString("access_token");
        userId = signIn.getInt("user_id");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadedPhotoIsSavedAndParsed() throws Exception {
        MessagesUploadServer uploadServer = new MessagesUploadServer(call("photos.getMessagesUploadServer", new RequestParams())
                .getJSONObject("response"));
        assertTrue(uploadServer.getUploadURL().startsWith(server.getBaseUrl()));

        File file = File.createTempFile("partner", ".jpg");
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        MultipartUploader multipart = new MultipartUploader(uploadServer.getUploadURL(), "UTF-8");
        multipart.addFilePart("photo", file);
        List<String> lines = multipart.finish();
        assertFalse(lines.get(0).contains("error"));
        UploadResult result = new UploadResult(new JSONObject(lines.get(0)));
        assertFalse(result.getPhoto().isEmpty());
        assertFalse(result.getHash().isEmpty());

        RequestParams params = new RequestParams();
        params.set("photo", result.getPhoto());
        params.set("server", result.getServer());
        params.set("hash", result.getHash());
        Photo photo = new Photo(call("photos.saveMessagesPhoto", params).getJSONArray("response").getJSONObject(0));
        assertTrue(photo.getId() > 0);
        assertEquals(userId, photo.getOwnerID());
    }

    /** Posts the method as ApiClient.openPost does: form body with access_token and v. */
    private JSONObject call(String method, RequestParams params) throws Exception {
        params.set("access_token", token);
        params.set("v", 5.98);
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getBaseUrl() + "method/" + method).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(conn));
    }

    private static String read(HttpURLConnection conn) throws Exception {
        try (InputStream in = conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
