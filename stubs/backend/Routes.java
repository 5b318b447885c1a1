/*
 * Part of the backend stand-in (see BackendServer): registers each area's endpoints.
 */
package backend;

public class Routes {
    static void registerAll(BackendServer s) {
    }
}
