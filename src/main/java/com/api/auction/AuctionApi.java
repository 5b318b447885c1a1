/*
 * Client for the auction HTTP endpoints. Each request method builds a URL from one of the static
 * endpoint strings, appends DeviceInfo.getInfo() as the "p" query parameter, and runs a
 * GetJsonTask or PostJsonTask. The task's JsonCallback turns the JSON reply into model objects and
 * passes them to one of the callback interfaces declared at the end. The endpoint strings are
 * built from ApiUrls.baseUrl once at class load, so reloadUrls must be called after that base
 * changes, or requests keep going to the old host. Every method accepts a null callback, and a
 * null reply leaves a page of 0 and a null list for the parser.
 */
package com.api.auction;

import android.content.Context;
import android.net.Uri;

import com.api.cache.http.GetJsonTask;
import com.api.cache.http.JsonCallback;
import com.api.cache.http.PostJsonTask;
import com.bralazo.ApiUrls;
import com.bralazo.Auction.model.AuctionBidRecord;
import com.bralazo.Auction.model.AuctionBrief;
import com.bralazo.Auction.model.AuctionInfo;
import com.bralazo.Auction.model.AuctionItem;
import com.bralazo.util.DeviceInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuctionApi
{
  /**
   * Eagerly created shared instance. The class keeps no per-instance state, so every caller goes
   * through the same static URLs.
   */
  private static AuctionApi instance = new AuctionApi();
  /**
   * Each endpoint ends with a slash, so appendPath adds segments right after it. For example,
   * payUrl with activity 7 becomes .../api/v1/auction/pay/7.
   */
  private static String activitysUrl;
  private static String baseUrl;
  private static String detailUrl;
  private static String hotUrl;
  private static String liteUrl;
  private static String ongoingUrl;
  private static String payUrl;
  private static String preparingDetailUrl;
  private static String preparingLiteUrl;
  private static String preparingUrl;
  private static String recordUrl;
  private static String revealedUrl;

  /**
   * Runs once when the class is loaded and reads ApiUrls.baseUrl at that moment. It builds the
   * same twelve strings that reloadUrls rebuilds.
   */
  static
  {
    baseUrl = ApiUrls.baseUrl;
    hotUrl = baseUrl + "/api/v1/auction/activitys/hot/";
    ongoingUrl = baseUrl + "/api/v1/auction/activitys/ongoing/";
    preparingUrl = baseUrl + "/api/v1/auction/activitys/preparing/";
    preparingLiteUrl = baseUrl + "/api/v1/auction/activity/preparing/lite/";
    liteUrl = baseUrl + "/api/v1/auction/activity/lite/";
    preparingDetailUrl = baseUrl + "/api/v1/auction/activity/preparing/detail/";
    detailUrl = baseUrl + "/api/v1/auction/activity/detail/";
    revealedUrl = baseUrl + "/api/v1/auction/activitys/revealed/";
    recordUrl = baseUrl + "/api/v1/auction/activitys/record/";
    payUrl = baseUrl + "/api/v1/auction/pay/";
    activitysUrl = baseUrl + "/api/v1/auction/activitys/";
  }

  public static AuctionApi getInstance()
  {
    return instance;
  }

  /**
   * Rebuilds every endpoint from the current ApiUrls.baseUrl, with the same suffixes as the static
   * block. Requests already built keep the URL they were given.
   */
  public static void reloadUrls()
  {
    baseUrl = ApiUrls.baseUrl;
    StringBuilder hotBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activitys/hot/");
    hotUrl = hotBuilder.toString();
    StringBuilder ongoingBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activitys/ongoing/");
    ongoingUrl = ongoingBuilder.toString();
    StringBuilder preparingBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activitys/preparing/");
    preparingUrl = preparingBuilder.toString();
    StringBuilder preparingLiteBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activity/preparing/lite/");
    preparingLiteUrl = preparingLiteBuilder.toString();
    StringBuilder liteBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activity/lite/");
    liteUrl = liteBuilder.toString();
    StringBuilder preparingDetailBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activity/preparing/detail/");
    preparingDetailUrl = preparingDetailBuilder.toString();
    StringBuilder detailBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activity/detail/");
    detailUrl = detailBuilder.toString();
    StringBuilder revealedBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activitys/revealed/");
    revealedUrl = revealedBuilder.toString();
    StringBuilder recordBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activitys/record/");
    recordUrl = recordBuilder.toString();
    StringBuilder payBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/pay/");
    payUrl = payBuilder.toString();
    StringBuilder activitysBuilder = new StringBuilder().append(baseUrl).append("/api/v1/auction/activitys/");
    activitysUrl = activitysBuilder.toString();
  }

  /**
   * POSTs an empty body to pay/{activityId}/add/{num}. Activity 12 with num 3 gives
   * .../auction/pay/12/add/3?p=<device info>. The result reaches onPayResult as num_count and msg.
   */
  public void addNumbers(Context context, int activityId, int num, final PayCallback callback)
  {
    Uri.Builder pathBuilder = Uri.parse(payUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendPath("add");
    Object[] numArgs = new Object[1];
    numArgs[0] = Integer.valueOf(num);
    Uri.Builder numBuilder = pathBuilder.appendPath(String.format("%s", numArgs));
    String deviceInfo = DeviceInfo.getInfo();
    String url = numBuilder.appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        // Without a reply, the callback still fires, with a count of 0 and an empty message.
        int numCount = 0;
        String msg = "";
        if (json != null)
        {
          numCount = json.optInt("num_count");
          msg = json.optString("msg");
        }
        if (callback != null)
          callback.onPayResult(numCount, msg);
      }

      public void onStart()
      {
      }
    };
    new PostJsonTask(context, url, "", jsonCallback).execute(new Void[0]);
  }

  /**
   * Unlike addNumbers, the count goes in a JSON body {"num":n} posted to pay/{activityId}. Both
   * report through the same PayCallback fields.
   */
  public void buyNumbers(Context context, int activityId, int num, final PayCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(payUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendQueryParameter("p", deviceInfo).build().toString();
    // num is an int, so plain formatting yields valid JSON, for example {"num":5}.
    String body = String.format("{\"num\":%s}", new Object[] { Integer.valueOf(num) });
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int numCount = 0;
        String msg = "";
        if (json != null)
        {
          numCount = json.optInt("num_count");
          msg = json.optString("msg");
        }
        if (callback != null)
          callback.onPayResult(numCount, msg);
      }

      public void onStart()
      {
      }
    };
    new PostJsonTask(context, url, body, jsonCallback).execute(new Void[0]);
  }

  /**
   * Type 0 is not sent to the server. It is only handed back through onRecordPage, so one callback
   * can tell the lists apart.
   */
  public void loadAllRecords(Context context, int page, PagedListCallback callback)
  {
    loadRecordsByType(context, 0, "all", page, callback);
  }

  /**
   * The record list with path "announced" is reported as type 2.
   */
  public void loadAnnouncedRecords(Context context, int page, PagedListCallback callback)
  {
    loadRecordsByType(context, 2, "announced", page, callback);
  }

  /**
   * GETs detail/{activityId}. AuctionInfo.fromJson receives the reply as is, including null when
   * there is none.
   */
  public void loadDetail(Context context, int activityId, final DetailCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(detailUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        if (callback != null)
          callback.onDetail(AuctionInfo.fromJson(json));
      }

      public void onStart()
      {
      }
    };
    // The request runs through GetJsonTask, and onResult carries its outcome. onStart does
    // nothing.
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * The hot list is not paged, so the callback always gets type 0 and page 0, whatever the reply
   * holds.
   */
  public void loadHotActivities(Context context, final LiteListCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(hotUrl).buildUpon().appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        JSONArray list = null;
        if (json != null)
          list = json.optJSONArray("list");
        if (callback != null)
          callback.onAuctionLiteListLoadComplete(0, 0, AuctionBrief.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * GETs lite/{activityId} and passes the whole reply to AuctionBrief.parse.
   */
  public void loadLite(Context context, int activityId, final LiteCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(liteUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        if (callback != null)
          callback.onLite(AuctionBrief.parse(json));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Requests activitys/{activityId}/my/records with a fixed size of 20, unlike loadRecords, which
   * takes the size from the caller. Both deliver through onMyRecords.
   */
  public void loadMyRecords(Context context, int activityId, int page, final RecordsCallback callback)
  {
    Uri.Builder pathBuilder = Uri.parse(activitysUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendPath(String.format("%s", new Object[] { "my" })).appendPath(String.format("%s", new Object[] { "records" }));
    Uri.Builder queryBuilder = pathBuilder.appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("size", String.valueOf(20));
    String deviceInfo = DeviceInfo.getInfo();
    String url = queryBuilder.appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        if (callback != null)
          callback.onMyRecords(loadedPage, AuctionBidRecord.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Reports type 0, like the hot list, while loadPreparingActivities reports 1. The page comes
   * from the reply, not from the request argument.
   */
  public void loadOngoingActivities(Context context, int page, final LiteListCallback callback)
  {
    Uri.Builder builder = Uri.parse(ongoingUrl).buildUpon();
    String deviceInfo = DeviceInfo.getInfo();
    String url = builder.appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        if (callback != null)
          callback.onAuctionLiteListLoadComplete(0, loadedPage, AuctionBrief.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * The record list with path "ongoing" is reported as type 1.
   */
  public void loadOngoingRecords(Context context, int page, PagedListCallback callback)
  {
    loadRecordsByType(context, 1, "ongoing", page, callback);
  }

  /**
   * Same flow as loadOngoingActivities, but on the preparing endpoint and tagged type 1 for the
   * shared LiteListCallback.
   */
  public void loadPreparingActivities(Context context, int page, final LiteListCallback callback)
  {
    Uri.Builder builder = Uri.parse(preparingUrl).buildUpon();
    String deviceInfo = DeviceInfo.getInfo();
    String url = builder.appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        if (callback != null)
          callback.onAuctionLiteListLoadComplete(1, loadedPage, AuctionBrief.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Same as loadDetail but on preparing/detail. Both feed the same DetailCallback, so the caller
   * cannot tell from the result which endpoint answered.
   */
  public void loadPreparingDetail(Context context, int activityId, final DetailCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(preparingDetailUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        if (callback != null)
          callback.onDetail(AuctionInfo.fromJson(json));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Preparing counterpart of loadLite, parsed the same way into an AuctionBrief.
   */
  public void loadPreparingLite(Context context, int activityId, final LiteCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(preparingLiteUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        if (callback != null)
          callback.onLite(AuctionBrief.parse(json));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Builds activitys/{activityId}/records?page=&size=&p=. Activity 4, page 2, size 10 gives
   * .../activitys/4/records?page=2&size=10&p=<device info>.
   */
  public void loadRecords(Context context, int activityId, int page, int size, final RecordsCallback callback)
  {
    Uri.Builder pathBuilder = Uri.parse(activitysUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) }));
    Object[] recordsArgs = new Object[1];
    recordsArgs[0] = "records";
    Uri.Builder recordsBuilder = pathBuilder.appendPath(String.format("%s", recordsArgs));
    Uri.Builder pageBuilder = recordsBuilder.appendQueryParameter("page", String.valueOf(page));
    Uri.Builder sizeBuilder = pageBuilder.appendQueryParameter("size", String.valueOf(size));
    String deviceInfo = DeviceInfo.getInfo();
    String url = sizeBuilder.appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        if (callback != null)
          callback.onMyRecords(loadedPage, AuctionBidRecord.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Only typePath reaches the URL, and type is captured for the callback alone, so callers must
   * keep the two matched. Type 1 with "ongoing" and page 2 requests
   * .../activitys/record/ongoing?page=2&p=<device info>.
   */
  public void loadRecordsByType(Context context, final int type, String typePath, int page, final PagedListCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(recordUrl).buildUpon().appendPath(typePath).appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        // The page passed on is the one the server echoes, or 0 without a reply.
        if (callback != null)
          callback.onRecordPage(type, loadedPage, AuctionItem.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * GETs revealed/{activityId} with a page. Results go through onRecordPage tagged 0, the same tag
   * loadAllRecords uses.
   */
  public void loadRevealed(Context context, int activityId, int page, final PagedListCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(revealedUrl).buildUpon().appendPath(String.format("%s", new Object[] { Integer.valueOf(activityId) })).appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        if (callback != null)
          callback.onRecordPage(0, loadedPage, AuctionItem.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Uses the record endpoint with a fixed "win" segment, but reports through its own
   * WinListCallback rather than onRecordPage.
   */
  public void loadWinRecords(Context context, int page, final WinListCallback callback)
  {
    String deviceInfo = DeviceInfo.getInfo();
    String url = Uri.parse(recordUrl).buildUpon().appendPath("win").appendQueryParameter("page", String.valueOf(page)).appendQueryParameter("p", deviceInfo).build().toString();
    JsonCallback jsonCallback = new JsonCallback()
    {
      public void onResult(JSONObject json)
      {
        int loadedPage = 0;
        JSONArray list = null;
        if (json != null)
        {
          list = json.optJSONArray("list");
          loadedPage = json.optInt("page");
        }
        if (callback != null)
          callback.onWinRecords(loadedPage, AuctionItem.parseList(list));
      }

      public void onStart()
      {
      }
    };
    new GetJsonTask(context, url, jsonCallback).execute();
  }

  /**
   * Receives the parsed detail for both the normal and the preparing detail requests.
   */
  public static abstract interface DetailCallback
  {
    public abstract void onDetail(AuctionInfo info);
  }

  /**
   * type is 0, 1 or 2 from the loadRecordsByType wrappers, or 0 from loadRevealed. page is the
   * page the server returned.
   */
  public static abstract interface PagedListCallback
  {
    public abstract void onRecordPage(int type, int page, List<AuctionItem> items);
  }

  /**
   * numCount and msg are 0 and empty when the request gave no reply.
   */
  public static abstract interface PayCallback
  {
    public abstract void onPayResult(int numCount, String msg);
  }

  /**
   * Shared by loadMyRecords and loadRecords, so the list alone does not show which request
   * produced it.
   */
  public static abstract interface RecordsCallback
  {
    public abstract void onMyRecords(int page, List<AuctionBidRecord> records);
  }

  public static abstract interface WinListCallback
  {
    public abstract void onWinRecords(int page, List<AuctionItem> items);
  }

  public static abstract interface LiteCallback
  {
    public abstract void onLite(AuctionBrief brief);
  }

  public static abstract interface LiteListCallback
  {
    /**
     * type is 0 for the hot and ongoing lists and 1 for preparing. page is always 0 for the hot
     * list.
     */
    public abstract void onAuctionLiteListLoadComplete(int type, int page, List<AuctionBrief> briefs);
  }
}
