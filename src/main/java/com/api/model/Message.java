/*
 * Parses server messages from JSON, stores them, and turns their commands into UI actions.
 * parseList builds messages and may open DialogActivity for the newest one that carries both an
 * image and a cmd. processList saves each message through MessageDao, advances the two sync ids,
 * stores the unread count and notifies CartObservable. dispatch splits the command on "#" and
 * routes it by type. The static enabled flag links these: processList sets it to true, and
 * showPage, showCounter and shown dialogs set it to false. After that, dispatch only starts
 * updates and reports events.
 */
package com.api.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.api.message.MessageDao;
import com.api.net.NotificationApi;
import com.crash.report.ErrorReporter;
import com.bralazo.activity.DialogActivity;
import com.bralazo.message.CommandUtil;
import com.bralazo.observer.CartObservable;
import com.bralazo.observer.ObservableRegistry;
import com.bralazo.observer.ProgressObservable;
import com.bralazo.observer.TitleObservable;
import com.bralazo.update.UpdateService;
import com.bralazo.util.AppDetector;
import com.bralazo.util.EventReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Message implements Parcelable {

    public int id;
    public String createdAt;
    public int notifyType;
    public int readFlag;
    public String title;
    public String content;
    public String command;
    public String image;
    public String cmdAction;

    /**
     * A null json gives an empty list. Any exception, such as a missing "list" array or a
     * non-object entry, is reported and stops parsing, and the messages added so far are returned.
     * readFlag is never read from JSON, so it stays 0 on every parsed message.
     */
    public static List<Message> parseList(Context context, JSONObject json) {

        List<Message> retList;
        if (json == null) {
            retList = new ArrayList<>(0);
        } else {
            retList = new ArrayList<>();
            List buzzList = new ArrayList();

            try {
                JSONArray dataList = json.optJSONArray("list");
                int length = dataList.length();

                for (int i = 0; i < length; i++) {
                    Message data = new Message();
                    JSONObject objS = (JSONObject) dataList.get(i);
                    data.id = objS.optInt("id");
                    data.createdAt = objS.optString("created_at");
                    data.notifyType = objS.optInt("notify_type");

                    JSONObject obj = objS.optJSONObject("content");
                    if (obj != null) {
                        data.title = obj.optString("title");
                        data.content = obj.optString("content");
                        data.command = obj.optString("command");
                    }

                    JSONObject extend = objS.optJSONObject("extend");
                    // Only entries with both a non-empty alert image and a non-empty cmd become
                    // dialog candidates. Every entry still goes into retList.
                    if (extend != null && extend.optJSONObject("alert") != null) {
                        JSONObject alert = extend.optJSONObject("alert");
                        data.image = alert.optString("image");
                        data.cmdAction = alert.optString("cmd");

                        if (!TextUtils.isEmpty(data.image) &&
                                !TextUtils.isEmpty(data.cmdAction)) {
                            buzzList.add(data);
                        }
                    }

                    retList.add(data);
                }

                // 弹出id最大的一条带图片的提醒
                if (!buzzList.isEmpty() && !AppDetector.isShowingOwnDialog(context)) {
                    // Sorts by id in descending order, so index 0 holds the candidate with the
                    // highest id. Example: ids 5, 9 and 7 sort to 9, 7, 5, and only 9 is shown.
                    Collections.sort(buzzList, new Comparator() {
                        @Override
                        public int compare(final Object obj1, final Object obj2) {
                            return compareById((Message) obj1, (Message) obj2);
                        }

                        public int compareById(final Message lhs, final Message rhs) {
                            if (lhs.id > rhs.id) {
                                return -1;
                            } else if (lhs.id < rhs.id) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    ArrayList<Message> dataList1 = new ArrayList<>();
                    // Both branches leave exactly one message, because buzzList is non-empty here.
                    if (buzzList.size() > 1) {
                        dataList1.add((Message) buzzList.get(0));
                    } else {
                        dataList1.addAll(buzzList);
                    }

                    // DialogActivity receives dialog_type 4 and the list under detail_data. Making
                    // Message Parcelable is what lets the list travel inside the Intent.
                    Intent intent = new Intent(context, DialogActivity.class);
                    intent.putExtra("dialog_type", 4);
                    intent.putParcelableArrayListExtra("detail_data", dataList1);
                    context.startActivity(intent);
                }
            } catch (Exception e) {
                ErrorReporter.report(e, "");
            }
        }

        return retList;
    }

    /**
     * Reads only title, content and command from a flat object, and the other fields keep their
     * defaults. Null input gives an empty Message, not null.
     */
    public static Message parseSingle(Context context, JSONObject object) {

        Message data = new Message();

        if (object != null) {
            List buzzList = new ArrayList();

            try {
                data.title = object.optString("title");
                data.content = object.optString("content");
                data.command = object.optString("command");
            } catch (Exception e) {
                ErrorReporter.report(e, "");
            }

        }

        return data;
    }

    /**
     * Sync ids start from the stored values and only move up. The announcement id tracks
     * notifyType 0, and the notification id tracks every other type. Example: with stored
     * notification id 10 and announcement id 4, messages (type 0, id 6), (type 1, id 8) and (type
     * 2, id 12) store announcement 6 and notification 12.
     */
    public static void processList(Context context, List<Message> dataList) {
        if (dataList != null) {
            int length = dataList.size();
            if (0 != length) {
                long announceSyncId;
                long notificationSyncId;
                int storeBadgeFlag = 0;

                long savedNotificationSyncId = NotificationApi.getInstance().getNotificationSyncId(context);
                long savedAnnounceSyncId = NotificationApi.getInstance().getAnnounceSyncId(context);
                notificationSyncId = savedNotificationSyncId;
                announceSyncId = savedAnnounceSyncId;

                // Re-enables dispatch for each non-empty batch.
                enabled = true;
                for (Message data : dataList) {

                    // 获取同步值
                    if (data.notifyType == 0) {
                        if (announceSyncId <= data.id) {
                            announceSyncId = data.id;
                        }
                    } else {
                        if (notificationSyncId <= data.id) {
                            notificationSyncId = data.id;
                        }
                    }

                    // 数据入库
                    MessageDao.getInstance().insert(context, data);
                    // 未读标识
                    if (data.readFlag == 0) {
                        // Counts unread messages in this batch only. Because parseList leaves
                        // readFlag at 0, every message from parseList is counted.
                        storeBadgeFlag += 1;
                    }
                }

                // The stored badge value is replaced by this batch's count, not added to the old
                // one. CartObservable is then notified.
                if (length > 0) {
                    // 同步sync
                    if (notificationSyncId > savedNotificationSyncId) {
                        // The stored id is written only when it increases, so a batch of older ids
                        // cannot move it back.
                        NotificationApi.getInstance().setNotificationSyncId(context, notificationSyncId);
                    }

                    if (announceSyncId > savedAnnounceSyncId) {
                        NotificationApi.getInstance().setAnnounceSyncId(context, announceSyncId);
                    }

                    // 标识存储
                    NotificationApi.getInstance().setBadgeFlag(context, storeBadgeFlag);

                    // 新的消息，通知刷新
                    Message.refreshMessages();
                }
            }
        }
    }

    /**
     * Does nothing when there is no registry or no registered CartObservable.
     */
    public static void refreshMessages() {
        ObservableRegistry registry = ObservableRegistry.getInstance();
        if (registry != null) {
            CartObservable observable = registry.get(CartObservable.class);
            if (observable != null) {
                observable.notifyChanged();
            }
        }
    }

    /**
     * A single static flag shared by every use of this class, which selects the branch dispatch
     * takes. True lets commands drive the UI. False limits dispatch to starting updates and
     * reporting events.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean _enabled) {
        enabled = _enabled;
    }

    /**
     * Nothing happens for a null message, an empty command, or a command whose split is empty. For
     * example, "#".split("#") drops its trailing empty strings and yields length 0. While enabled,
     * unknown types do nothing. While disabled, they are only reported.
     */
    public static void dispatch(Context context, Message data) {
        if (data != null && !TextUtils.isEmpty(data.command)) {
            // 命令格式：类型#参数1#参数2
            String[] cmdSplits = data.command.split("#");
            if (cmdSplits != null && cmdSplits.length > 0) {
                if (enabled) {
                    if ("3".equals(cmdSplits[0])) {
                        showPage(context, data.id, data.title);
                    }
                    else if ("9".equals(cmdSplits[0])) {
                        // Example: "9#3#10" shows progress 3 of 10, while "9#x#10" or "9#3" falls
                        // back to 0 of 0.
                        if (cmdSplits.length >= 3) {
                            try {
                                showCounter(Integer.valueOf(cmdSplits[1]), Integer.valueOf(cmdSplits[2]));
                            } catch (NumberFormatException e) {
                                showCounter(0, 0);
                            }
                        } else {
                            showCounter(0, 0);
                        }
                    }
                    else if ("20".equals(cmdSplits[0])) {
                        if (cmdSplits.length >= 3) {
                            // enabled becomes false only when showDialog returns true. A dialog
                            // that was not shown leaves later commands active.
                            enabled = !CommandUtil.showDialog(context, 1, cmdSplits[1], cmdSplits[2]);
                        }
                    }
                    else if ("21".equals(cmdSplits[0])) {
                        if (cmdSplits.length >= 2) {
                            enabled = !CommandUtil.showDialog(context, 2, cmdSplits[1], null);
                        }
                    }
                    else if ("27".equals(cmdSplits[0])) {
                        // Requires at least three parts and no other app in the foreground. The
                        // full command string, not the split parts, is passed to executeCommand.
                        if (cmdSplits.length >= 3 && !AppDetector.isOtherAppForeground(context)) {
                            CommandUtil.executeCommand(context, data.command);
                        }
                    }
                } else {
                    // While disabled, type 8 still starts the update service. Both branches report
                    // the message.
                    if ("8".equals(cmdSplits[0])) {
                        startUpdate(context);
                        EventReporter.reportSpecialBellMessageReceive(context, data.title, data.command);
                    } else {
                        EventReporter.reportSpecialBellMessageReceive(context, data.title, data.command);
                    }
                }
            }
        }
    }

    /**
     * An empty title, a missing registry, or a missing TitleObservable leaves enabled unchanged.
     */
    private static void showPage(Context context, int messageId, String messageTitle) {
        if (!TextUtils.isEmpty(messageTitle)) {
            ObservableRegistry registry = ObservableRegistry.getInstance();
            if (registry != null) {
                TitleObservable observable = registry.get(TitleObservable.class);
                if (observable != null) {
                    observable.setTitle(messageTitle);
                    observable.notifyChanged();
                    enabled = false;
                }
            }
        }
    }

    /**
     * Sets the public progress and total fields before notifyChanged, so observers read the new
     * values. Dispatch is disabled only when the observable exists.
     */
    private static void showCounter(int progress, int total) {
        ObservableRegistry registry = ObservableRegistry.getInstance();
        if (registry != null) {
            ProgressObservable observable = registry.get(ProgressObservable.class);
            if (observable != null) {
                observable.progress = progress;
                observable.total = total;
                observable.notifyChanged();
                enabled = false;
            }
        }
    }

    /**
     * Skips the update while AppDetector reports another app in the foreground.
     */
    private static void startUpdate(Context context) {
        if (!AppDetector.isOtherAppForeground(context)) {
            Intent intent = new Intent(context, UpdateService.class);
            context.startService(intent);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.createdAt);
        dest.writeInt(this.notifyType);
        dest.writeInt(this.readFlag);
        dest.writeString(this.title);
        dest.writeString(this.content);
        dest.writeString(this.command);
        dest.writeString(this.image);
        dest.writeString(this.cmdAction);
    }

    public Message() {
    }

    protected Message(Parcel in) {
        this.id = in.readInt();
        this.createdAt = in.readString();
        this.notifyType = in.readInt();
        this.readFlag = in.readInt();
        this.title = in.readString();
        this.content = in.readString();
        this.command = in.readString();
        this.image = in.readString();
        this.cmdAction = in.readString();
    }

    /**
     * Parcelable requires this so that the list passed by putParcelableArrayListExtra in parseList
     * can be rebuilt on the receiving side.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

}
