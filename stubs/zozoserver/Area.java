/*
 * Stand-in for the app's backend (part of the replacement server in this package): one area of
 * endpoints. Each area mounts its endpoints on the server and answers them from the shared store.
 */
package zozoserver;

import org.json.JSONException;
import org.json.JSONObject;

interface Area {

    /** Registers this area's endpoints with server.route(...). */
    void mount(ZozoServer server);

    /**
     * Answers one request to one of this area's endpoints. Runs while the store is locked.
     * Throws ZozoServer.NotFound for a type the endpoint does not know.
     */
    JSONObject handle(String endpoint, Req req) throws JSONException;
}
