package com.dropbox.core.standin;

import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.common.UserRootInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionLookupError;
import com.dropbox.core.v2.files.UploadSessionOffsetError;
import com.dropbox.core.v2.files.UploadSessionStartResult;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.Name;
import com.dropbox.core.v2.userscommon.AccountType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the Dropbox servers, which can't be reached here. It is reached through the SDK's
 * own HttpRequestor seam: requestor() gives DbxRequestConfig this requestor unless the system
 * property "dropbox.requestor" is "standard" (then the SDK's StandardHttpRequestor calls the real
 * hosts). It answers the API v2 routes the app calls on a local folder, chosen by the system
 * property "dropbox.standin.dir" (default java.io.tmpdir/dropbox-standin): "files/" holds the app
 * folder, ".index" the file ids and the issued tokens, "sessions/" the upload sessions, which live
 * across requests and runs. Routes: users/get_current_account, files/list_folder (+ /continue),
 * get_metadata, create_folder, move, delete, download and upload_session/start, append_v2,
 * finish; a wrong offset is answered with incorrect_offset and the correct one.
 */
public final class DropboxServer extends HttpRequestor {
    public static final String DIR_PROPERTY = "dropbox.standin.dir";
    private static final int PAGE_SIZE = 100;

    private final File base = new File(System.getProperty(DIR_PROPERTY, new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
    private final File root = new File(base, "files");
    private final File sessions = new File(base, "sessions");
    private final File indexFile = new File(base, ".index");

    public static HttpRequestor requestor() {
        return "standard".equals(System.getProperty("dropbox.requestor")) ? StandardHttpRequestor.INSTANCE : new DropboxServer();
    }

    /** issues an access token for the account with this e-mail (the sign-in stand-in calls it) */
    public static String issueToken(String email) {
        DropboxServer server = new DropboxServer();
        synchronized (DropboxServer.class) {
            Properties index = server.loadIndex();
            String token = "sl." + UUID.randomUUID().toString().replace("-", "");
            index.setProperty("token." + token, email);
            server.saveIndex(index);
            return token;
        }
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return answer(404, "{}", null);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    private final class Call extends Uploader {
        private final String url;
        private final Map<String, String> headers = new HashMap<String, String>();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Call(String url, Iterable<Header> headers) {
            this.url = url;
            for (Header header : headers) this.headers.put(header.getKey(), header.getValue());
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
            body.reset();
        }

        @Override
        public Response finish() throws IOException {
            synchronized (DropboxServer.class) {
                try {
                    return handle(url.replaceFirst("^https?://[^/]+/2/", ""), headers, body.toByteArray());
                } catch (JSONException ex) {
                    return answer(400, "Error in call: " + ex.getMessage(), null);
                }
            }
        }
    }

    private Response handle(String route, Map<String, String> headers, byte[] body) throws IOException, JSONException {
        Properties index = loadIndex();
        String authorization = headers.get("Authorization");
        String email = authorization == null ? null : index.getProperty("token." + authorization.replaceFirst("^Bearer ", ""));
        if (email == null) return error(401, "{\".tag\":\"invalid_access_token\"}");
        String argText = headers.containsKey("Dropbox-API-Arg") ? headers.get("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
        JSONObject arg = argText.trim().startsWith("{") ? new JSONObject(argText) : new JSONObject();

        if (route.equals("users/get_current_account")) {
            String accountId = ("dbid:" + Integer.toHexString(email.hashCode()) + "0000000000000000000000000000000000").substring(0, 40);
            Name name = new Name(email, "", email, email, email.substring(0, 1));
            return json(new FullAccount(accountId, name, email, true, false, "en", "https://www.dropbox.com/referrals/standin", false,
                    AccountType.BASIC, new UserRootInfo("1", "1")).toString());
        }
        if (route.equals("files/list_folder") || route.equals("files/list_folder/continue")) {
            String path = arg.optString("path");
            int start = 0;
            if (arg.has("cursor")) {
                String cursor = arg.getString("cursor");
                start = Integer.parseInt(cursor.substring(0, cursor.indexOf(':')));
                path = cursor.substring(cursor.indexOf(':') + 1);
            }
            File folder = file(path);
            if (!folder.isDirectory()) return error(409, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            File[] files = folder.listFiles();
            Arrays.sort(files);
            List<Metadata> entries = new ArrayList<Metadata>();
            for (int i = start; i < files.length && i < start + PAGE_SIZE; i++) entries.add(metadata(files[i], index));
            saveIndex(index);
            int next = start + entries.size();
            return json(new ListFolderResult(entries, next + ":" + path, next < files.length).toString());
        }
        if (route.equals("files/get_metadata")) {
            File file = file(arg.getString("path"));
            if (!file.exists()) return error(409, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            Metadata metadata = metadata(file, index);
            saveIndex(index);
            return json(metadata.toString());
        }
        if (route.equals("files/create_folder") || route.equals("files/create_folder_v2")) {
            File folder = file(arg.getString("path"));
            if (folder.exists() || !folder.mkdirs()) return error(409, "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}");
            Metadata metadata = metadata(folder, index);
            saveIndex(index);
            return json(metadata.toString());
        }
        if (route.equals("files/move")) {
            File from = file(arg.getString("from_path"));
            File to = file(arg.getString("to_path"));
            if (!from.exists()) return error(409, "{\".tag\":\"from_lookup\",\"from_lookup\":{\".tag\":\"not_found\"}}");
            if (to.exists() || !to.getParentFile().isDirectory()) return error(409, "{\".tag\":\"to\",\"to\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}");
            metadata(from, index);
            String oldPath = relative(from);
            Files.move(from.toPath(), to.toPath());
            String newPath = relative(to);
            for (String key : index.stringPropertyNames()) {
                if (key.equals("id." + oldPath) || key.startsWith("id." + oldPath + "/")) {
                    index.setProperty("id." + newPath + key.substring(3 + oldPath.length()), index.getProperty(key));
                    index.remove(key);
                }
            }
            Metadata metadata = metadata(to, index);
            saveIndex(index);
            return json(metadata.toString());
        }
        if (route.equals("files/delete")) {
            File file = file(arg.getString("path"));
            if (!file.exists() || file.equals(root)) return error(409, "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
            Metadata metadata = metadata(file, index);
            String oldPath = relative(file);
            deleteTree(file);
            for (String key : index.stringPropertyNames()) {
                if (key.equals("id." + oldPath) || key.startsWith("id." + oldPath + "/")) index.remove(key);
            }
            saveIndex(index);
            return json(metadata.toString());
        }
        if (route.equals("files/download")) {
            File file = file(arg.getString("path"));
            if (!file.isFile()) return error(409, "{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}");
            Metadata metadata = metadata(file, index);
            saveIndex(index);
            Map<String, List<String>> resultHeader = new HashMap<String, List<String>>();
            resultHeader.put("Dropbox-API-Result", Collections.singletonList(metadata.toString()));
            resultHeader.put("Content-Type", Collections.singletonList("application/octet-stream"));
            return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), resultHeader);
        }
        if (route.equals("files/upload_session/start")) {
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.mkdirs();
            write(new File(sessions, sessionId), body, false);
            return json(new UploadSessionStartResult(sessionId).toString());
        }
        if (route.equals("files/upload_session/append_v2") || route.equals("files/upload_session/append") || route.equals("files/upload_session/finish")) {
            JSONObject cursor = arg.has("cursor") ? arg.getJSONObject("cursor") : arg;
            File session = new File(sessions, cursor.getString("session_id").replaceAll("[^0-9A-Za-z]", "_"));
            boolean finish = route.endsWith("finish");
            String lookupError = null;
            if (!session.isFile()) {
                lookupError = "{\".tag\":\"not_found\"}";
            } else if (cursor.getLong("offset") != session.length()) {
                lookupError = UploadSessionLookupError.incorrectOffset(new UploadSessionOffsetError(session.length())).toString();
            }
            if (lookupError != null) {
                return error(409, finish ? "{\".tag\":\"lookup_failed\",\"lookup_failed\":" + lookupError + "}" : lookupError);
            }
            write(session, body, true);
            if (!finish) return json("null");
            JSONObject commit = arg.getJSONObject("commit");
            File target = file(commit.getString("path"));
            Object mode = commit.opt("mode");
            String modeTag = mode instanceof JSONObject ? ((JSONObject) mode).optString(".tag") : String.valueOf(mode);
            if (target.isDirectory() || !target.getParentFile().isDirectory() || (target.exists() && !"overwrite".equals(modeTag))) {
                return error(409, "{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}");
            }
            Files.move(session.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Metadata metadata = metadata(target, index);
            saveIndex(index);
            return json(metadata.toString());
        }
        return answer(400, "Unknown API function: " + route, null);
    }

    /** the local file of a Dropbox path ("" and "/" are the app folder) */
    private File file(String path) {
        return path == null || path.length() <= 1 ? root : new File(root, path.startsWith("/") ? path.substring(1) : path);
    }

    private String relative(File file) {
        return root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
    }

    /** the metadata of a local file; a file seen for the first time gets its id */
    private Metadata metadata(File file, Properties index) {
        String path = relative(file);
        String id = index.getProperty("id." + path);
        if (id == null) {
            id = "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            index.setProperty("id." + path, id);
        }
        String display = "/" + path;
        if (file.isDirectory()) {
            return FolderMetadata.newBuilder(file.getName(), id).withPathLower(display.toLowerCase()).withPathDisplay(display).build();
        }
        java.util.Date modified = new java.util.Date(file.lastModified());
        return FileMetadata.newBuilder(file.getName(), id, modified, modified, String.format("%012x", file.lastModified()), file.length())
                .withPathLower(display.toLowerCase()).withPathDisplay(display).build();
    }

    private Properties loadIndex() {
        Properties index = new Properties();
        try (InputStream in = new FileInputStream(indexFile)) {
            index.load(in);
        } catch (IOException ex) {
        }
        return index;
    }

    private void saveIndex(Properties index) {
        root.mkdirs();
        try (OutputStream out = new FileOutputStream(indexFile)) {
            index.store(out, "Dropbox stand-in: file ids and tokens");
        } catch (IOException ex) {
        }
    }

    private static void write(File file, byte[] data, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(data);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteTree(child);
        }
        file.delete();
    }

    private static Response json(String text) {
        return answer(200, text, null);
    }

    private static Response error(int code, String errorJson) {
        return answer(code, "{\"error_summary\":\"" + errorJson.replaceAll("[^a-z_]+", "/") + "\",\"error\":" + errorJson + "}", null);
    }

    private static Response answer(int code, String text, Map<String, List<String>> headers) {
        Map<String, List<String>> all = headers != null ? headers : new HashMap<String, List<String>>();
        all.put("Content-Type", Collections.singletonList(code == 200 || code == 409 || code == 401 ? "application/json" : "text/plain"));
        return new Response(code, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), all);
    }
}
