/*
 * Part of the backend stand-in (see BackendServer): registers each area's endpoints.
 */
package backend;

public class Routes {
    static void registerAll(BackendServer s) {
        TabRoutes.register(s); // first: its /api/v1/activitys?status= route passes other requests on
        LotteryRoutes.register(s);
        CartRoutes.register(s);
        AuctionRoutes.register(s);
        BiddingRoutes.register(s);
        StartRoutes.register(s);
        HomeRoutes.register(s);
    }
}
