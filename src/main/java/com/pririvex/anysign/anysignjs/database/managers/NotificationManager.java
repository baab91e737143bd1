package com.pririvex.anysign.anysignjs.database.managers;

import com.pririvex.anysign.anysignjs.database.models.DataBaseHelper;
import com.pririvex.anysign.anysignjs.database.models.NotificationModel;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationManager extends CommonManager {

    private static final int NOTIFICATION_IS_ACTIVE = 1;

    public NotificationManager(DataBaseHelper DbHelper) {
        super(new NotificationModel(DbHelper));
    }

    public boolean deleteRow(int internalId) {
        return getNotificationModel().deleteRow(internalId);
    }

    public ArrayList<Notification> getAllData() {
        return getNotificationModel().getAllData();
    }

    private NotificationModel getNotificationModel() {
        return (NotificationModel) table;
    }

    public void saveData(Notification notification) {
        if (notification.getInternalId() != 0) {
            getNotificationModel().uploadData(notification);
        } else {
            notification.setInternalId(getNotificationModel().saveData(notification));
        }
    }

    public void updateNotificationModel(AnySignData anySignData, ScenesManager scenesManager) {
        // The table is cleared and refilled from the server data on every update.
        getNotificationModel().clearTable();
        Log.d("ANYSIGN", "" + anySignData.getNotifications().size());
        for (Notification not : anySignData.getNotifications()) {
            saveData(not);
        }
    }

    private static HashMap<Integer, Notification> list2map(List<Notification> allData) {
        HashMap<Integer, Notification> map = new HashMap<>(allData.size());
        for (Notification dataRow : allData) {
            map.put(dataRow.getExternalId(), dataRow);
        }
        return map;
    }

	public int getNotificationSceneIdAndReset() {
		// Takes the first active notification, so callers must make sure at least one exists.
		Notification activeNotification = getNotificationModel().getActiveNotifications().get(0);
		final int scene = activeNotification.getSceneId();
		// Setting needShow to 0 and saving records that this notification has been taken.
		activeNotification.setNeedShow(0);
		saveData(activeNotification);
		return scene;
	}
}
