package com.pririvex.anysign.anysignjs.database.managers;

import com.pririvex.anysign.anysignjs.database.models.DataBaseHelper;
import com.pririvex.anysign.anysignjs.database.models.HDMIModel;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.BaseElement;
import com.pririvex.anysign.anysignjs.retrofit.DTO.HdmiIN;

import java.util.ArrayList;
import java.util.List;

public class HDMIManager extends CommonManager
{

    public HDMIManager(DataBaseHelper DbHelper) {
        super(new HDMIModel(DbHelper));
    }

	public boolean deleteRow(int internalId) {
		return getHDMIModel().deleteRow(internalId);
	}

	public ArrayList<HdmiIN> getAllHDMIForScene(int sceneInternalId) {
		return getHDMIModel().getAllDataForScene(sceneInternalId);
	}

	public ArrayList<HdmiIN> getAllData() {
		return getHDMIModel().getAllData();
	}
	
	public void uploadData(HdmiIN hdmi) {
		getHDMIModel().uploadData(hdmi);
	}

	public int saveData(HdmiIN hdmi) {
		return getHDMIModel().saveData(hdmi);
	}

	public boolean updateHDMIModel(AnySignData anySignData) {
		// Starts from the server's need-update flag. A changed camera id on an existing input also
		// sets it, but additions and deletions alone do not.
		boolean hdmiUpdated = anySignData.isNeedUpdate();

		List<HdmiIN> newHdmiList = anySignData.getHdmiINs();
		ArrayList<HdmiIN> formerHdmiList = getAllData();

		for (HdmiIN newHdmi: newHdmiList) {
			// search the same HDMI data to update current entry
			boolean found = false;
			for (HdmiIN formerHdmi: formerHdmiList) {
				// Entries are matched by external id. Marking the former row CHECKED keeps it out
				// of the deletion pass below.
				if (newHdmi.getExternalId() == formerHdmi.getExternalId()) {
					formerHdmi.setmCurrentStatus(BaseElement.TYPE_STATUS.CHECKED);
					found = true;
					// A row is rewritten only when its update time differs, and it reuses the
					// stored internal id.
					if (newHdmi.getTimeUpdate() != formerHdmi.getTimeUpdate()) {
						newHdmi.setInternalId(formerHdmi.getInternalId());
						if (newHdmi.getCameraId() != formerHdmi.getCameraId()) {
							hdmiUpdated = true;
						}
						uploadData(newHdmi);
					}
					break;
				}
			}
			// if not found current HDMI entry -> add new
			if (!found) {
				saveData(newHdmi);
			}
		}

		// remove all non updated entries
		for (HdmiIN formerHdmi : formerHdmiList) {
			// Former rows that no new entry matched still have DEFAULT status, so they are
			// deleted.
			if (formerHdmi.getmCurrentStatus() == BaseElement.TYPE_STATUS.DEFAULT) {
				deleteRow(formerHdmi.getInternalId());
			}
		}

		return hdmiUpdated;
	}

	private HDMIModel getHDMIModel() {
        return (HDMIModel) table;
    }

}
