package com.bralazo.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.api.auction.AuctionApi;
import com.api.model.Credentials;
import com.api.model.UserManager;
import com.api.net.ApiClient;
import com.api.net.ApiService;
import com.api.net.ConfigManager;
import com.api.net.ConfigPreloadTask;
import com.api.net.NotificationApi;
import com.api.net.OrderApi;
import com.api.net.ShowDataManager;
import com.google.protobuf.ServiceException;
import com.googlecode.protobuf.socketrpc.RpcChannels;
import com.googlecode.protobuf.socketrpc.SocketRpcConnectionFactories;
import com.googlecode.protobuf.socketrpc.SocketRpcController;
import com.bralazo.ApiUrls;
import com.bralazo.Main.LuckyListFragment;
import com.bralazo.lottery.StatsInit;
import com.bralazo.protobuf.Naming;
import com.bralazo.update.UpdateService;
import com.pay.PaySdkInit;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves api and web domains through a naming service.
 */
public class DomainResolver {
    // naming domains
    private static List<String> domains = new ArrayList<String>();
    private Context context;
    /**
     * Position in domains of the server that requestDomains queries.
     */
    private int domainIndex;
    /**
     * Candidate URLs from the last accepted naming response; empty until then, and persisted only
     * after checkActivities confirms them.
     */
    private String apiDomain;
    private String webDomain;

    public DomainResolver(Context context){
        this.context = context;
        this.domainIndex = 0;
        this.apiDomain = "";
        this.webDomain = "";
        // The list is static, so only the first resolver fills it; later instances reuse it
        // without adding duplicates.
        if (domains.size() == 0) {
            domains.add("ns.naming-one.example");
            domains.add("ns.naming-two.example");
            domains.add("203.0.113.10");
        }
    }

    /* resolve the domains through the naming server at the current index */
    public  void tryNextDomain(){
        domainIndex = 10;
        if (domainIndex < domains.size()) {
            AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    // Any exception, the RPC's ServiceException included, counts as a failed
                    // lookup instead of ending the worker thread.
                    try {
                        result = requestDomains();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    onResult(result);
                    super.onPostExecute(result);
                }

                // Runs on the main thread after doInBackground, so the URLs set there are visible
                // here; success moves on to verifying the api URL, failure calls tryNextDomain.
                protected void onResult(Boolean result) {
                    domainIndex++;
                    if (result) {
                        checkActivities();
                    } else {
                        tryNextDomain();
                    }
                }
            };
            task.execute();
        }
    }

    /**
     * request domains from naming service
     * @return true if success
     * @throws ServiceException
     */
    private boolean requestDomains() throws ServiceException {
        // Without a context there is no package name or version to send, so the lookup fails at
        // once.
        if (context == null) return false;

        // Blocking stub over an undelimited socket connection to the current server on port 8080;
        // the AsyncTask keeps this call off the main thread.
        Naming.NamingService.BlockingInterface service = Naming.NamingService.newBlockingStub(
                RpcChannels.newBlockingRpcChannel(
                        SocketRpcConnectionFactories.createUndelimitedRpcConnectionFactory(domains.get(domainIndex), 8080)));
        SocketRpcController controller = new SocketRpcController();
        Naming.NamingRequest.Builder builder = Naming.NamingRequest.newBuilder();
        builder.setPkg(context.getPackageName());
        String channel = AppDetector.getChannel(context);
        builder.setChn(channel);
        int cvc = AppPreferences.getAppVersion(context);
        // A stored app version of -1 means none was saved, so the installed version code is sent
        // instead; getVersionCode itself yields -1 if the package lookup fails.
        builder.setCvc(cvc == -1 ? PackageUtils.getVersionCode(context) : cvc);
        Naming.NamingRequest request = builder.build();
        Log.e("protoBuff: ", request.toString());
        Naming.NamingResponse res = service.getNaming(controller, request);
        String api = res.getApiDomain();
        String webapi = res.getWebDomain();
        Log.e("ProtoBuff:", String.format("---------api: %s, web_api: %s", api, webapi));
        boolean result;
        if (!TextUtils.isEmpty(api) && !TextUtils.isEmpty(webapi)
                && api.contains("http://") &&  webapi.contains("http://")) {
            apiDomain = api;
            webDomain = webapi;
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Fetch activities to check if the resolved domain name is correct.
     */
    private void checkActivities() {
        String currentApi = AppPreferences.getApiHost(context);
        // True when no api host is stored yet or the stored one differs; an unchanged host skips
        // the probe, so nothing is saved and no retry happens.
        final boolean isChanged = TextUtils.isEmpty(currentApi) || !currentApi.equals(apiDomain);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return requestInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onResult(result);
                super.onPostExecute(result);
            }


            /**
             * fetch activities from the resolved api domain
             *
             * @return true if any activity was returned
             */
            protected Boolean requestInBackground(Void... params) {
                Credentials credentials = UserManager.getSession(context);
                LuckyListFragment.ShopCategory category = new LuckyListFragment.ShopCategory();
                // The candidate api URL is probed by fetching its activity list with the current
                // session and parsing it into category.items.
                String url = apiDomain + "/api/v1/activitys";
                ApiClient.getInstance().fetchListFromUrl(url, credentials, category, null);
                // Any returned item confirms the URL; an empty list is handled like a failed
                // lookup.
                return category.items.size() > 0 ? true : false;
            }

            protected void onResult(Boolean result) {
                if (result) {
                    // Both hosts are saved together, and only after the probe returned items.
                    AppPreferences.setApiHost(context, apiDomain);
                    AppPreferences.setWebHost(context, webDomain);
                } else {
                    tryNextDomain();
                }
            }
        };
        if (isChanged) {
            task.execute();
        }
    }


    /**
     * A consolidated initialization API.
     * @param api base api url
     * @param webApi base web api url
     */
    public static void initSdks(String api, String webApi) {
        // reload all related objects

        ApiUrls.updateBaseUrls(api, webApi);
        PaySdkInit.init();
        WebUrls.resetUrls();
        AuctionApi.reloadUrls();
        ConfigManager.refreshUrls();
        OrderApi.resetUrls();
        ConfigPreloadTask.resetUrls();
        ShowDataManager.resetUrls();
        ApiService.refreshUrls();
        NotificationApi.refreshUrls();
        StatsInit.updateUrls();
        UpdateService.refreshApiUrl();
    }
}
