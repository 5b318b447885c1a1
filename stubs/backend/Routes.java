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
        ShowRoutes.register(s);
        UserRoutes.register(s);
        HotSaleRoutes.register(s);
        OrderRoutes.register(s);
        PkRoutes.register(s); // before the item detail's: its group and activity routes pass non-PK ids on
        CategoryRoutes.register(s);
        LevelRoutes.register(s);
        WalletRoutes.register(s);
        ItemRoutes.register(s);
        PayRoutes.register(s);
        MessageRoutes.register(s);
        MiscRoutes.register(s); // last: its web pages take any one- or two-part path the others leave
    }
}
