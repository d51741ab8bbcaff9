package com.minelix.bitacora;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.minelix.bitacora.access.Access;
import com.minelix.bitacora.access.AccessTable;
import com.minelix.bitacora.request.RequestSender;
import com.minelix.bitacora.standin.BitacoraServer;
import com.minelix.bitacora.sync.SyncService;
import com.minelix.bitacora.user.User;
import com.minelix.bitacora.user.UserTable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * What the tests share: the server stand-in on 127.0.0.1 with the app's two properties pointing at
 * it (call start() from @BeforeClass, before the Application reads them), a signed-up user (with no
 * session open: an open one only takes the new token), and a sync run to its end.
 */
public final class TestServer {
    public static BitacoraServer server;

    public static void start() throws Exception {
        // As on Android, a default handler takes uncaught exceptions of library threads; without one
        // Crashlytics ends the JVM.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        if (server == null) {
            server = new BitacoraServer();
            server.start(0);
        }
        System.setProperty("bitacora.server_url", server.getServerUrl());
        System.setProperty("bitacora.s3_endpoint", server.getS3Endpoint());
    }

    /** A new user signed up on the server as the welcome screen does it: the session opens, the user is stored. */
    public static User signUp(String name) throws Exception {
        JSONObject params = new JSONObject().put("name", name)
                .put("email", name.toLowerCase() + "." + UUID.randomUUID() + "@example.com")
                .put("password", "secret");
        JSONObject[] reply = new JSONObject[1];
        Thread thread = new Thread(() -> new RequestSender(false).post("users/create", params,
                (json, status) -> reply[0] = json));
        thread.start();
        thread.join();
        User user = User.fromJSON(reply[0].getJSONObject("user"));
        user.setPassword("secret");
        new UserTable().saveUser(user);
        return user;
    }

    /** Runs SyncService's work on a worker thread, as JobIntentService would, while the main looper serves it. */
    public static void sync() throws Exception {
        SyncService service = Robolectric.setupService(SyncService.class);
        Method work = SyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        Thread thread = new Thread(() -> {
            try {
                work.invoke(service, new Intent());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Leaves the user the access of a member who sees the organization, reads every entry of House (3) and
     * writes in Bridge, reading only their own there (5). The given entries become a colleague's, as a
     * download stores them.
     */
    public static void restrictToHouseAndOwnInBridge(User user, long... colleaguesEntryIds) throws Exception {
        for (long id : colleaguesEntryIds) {
            Bitacora.dbHelper.getDatabase().execSQL("UPDATE project_entries SET author_id = ?, last_edit_author_id = NULL"
                    + " WHERE _id = ?", new Object[]{user.getId() + 1, id});
        }
        new AccessTable().clear(user.getId());
        grant(user.getId(), "Organization", Bitacora.configuration.getOrganizationId(), 1);
        grant(user.getId(), "Project", Bitacora.projectsHolder.getProjectWithName("House").getRemoteId(), 3);
        grant(user.getId(), "Project", Bitacora.projectsHolder.getProjectWithName("Bridge").getRemoteId(), 5);
    }

    /** Stores a permission of the user's on a resource, as the access sync stores it. */
    public static void grant(long userId, String type, long id, int permission) throws Exception {
        Access access = new Access();
        access.readJSON(new JSONObject().put("resource_type", type).put("resource_id", id).put("permission", permission));
        access.setUserId(userId);
        new AccessTable().save(access);
    }
}
