package com.pririvex.anysign.anysignjs.database.managers;

import com.pririvex.anysign.anysignjs.database.ITablFileManagers;
import com.pririvex.anysign.anysignjs.database.models.DataBaseHelper;
import com.pririvex.anysign.anysignjs.database.models.FileModel;
import com.pririvex.anysign.anysignjs.helpers.AnySignPreferences;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.File;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileManager extends CommonManager implements ITablFileManagers {

    public FileManager(DataBaseHelper DbHelper) {
        super(new FileModel(DbHelper));
    }

	@Override
	public boolean deleteRow(int internalId, String filePath) {
		return getFileModelManager().deleteRow(internalId, filePath);
	}

	public boolean deleteRow(int internalId) {
        return getFileModelManager().deleteRow(internalId);
    }

	File getFileByFileUrl(String fileUrl) {
		return getFileModelManager().getFileByFileUrl(fileUrl);
	}

	@Override
	public ArrayList<File> getAllData() {
		// Rows whose file is gone from disk are left out of the result, but they stay in the
		// table.
		ArrayList<File> all = getFileModelManager().getAllData();
		ArrayList<File> allExists = new ArrayList<>(all.size());
		for (File file : all) {
			if (file.existsInFS()) {
				allExists.add(file);
			}
		}
		return allExists;
	}

	public HashMap<String, File> getAllDataMap() {
		return list2hashMap(getAllData());
	}

	public void uploadData(File file) {
		getFileModelManager().uploadData(file);
	}

	public void saveData(File file) {
		// Internal id 0 marks a row that is not yet stored. Inserting it assigns the id, and any
		// other row is updated in place.
		if (file.getInternalId() != 0) {
			getFileModelManager().uploadData(file);
		} else {
			file.setInternalId(getFileModelManager().saveData(file));
		}
	}

    private FileModel getFileModelManager() {
        return (FileModel) table;
    }

	public boolean checkFilesAvailability() {
		// Every stored row, so files gone from disk are found; getAllData would leave them out.
		ArrayList<File> files = getFileModelManager().getAllData();
		return checkFilesAvailability(files);
	}
	
	
	public boolean checkFilesAvailability(ArrayList<File> files) {
		// An empty list counts as a failure, so with no files at all this returns false.
		boolean hasError = files.isEmpty();
		for (File file : files) {
			if (!file.existsInFS()) {
				Log.d("ANYSIGN_DLR_EX", "SCENE FILE NOT EXISTS: " + file.toString());
				hasError = true;
			}
		}
		Log.d("ANYSIGN_DLR_EX", "CHECKING FILE EXISTS: " + (hasError ? "ERRORS" : "ALL FINE"));
		return !hasError;
	}
	
	public void clearFilesTable() {
		getFileModelManager().clearTable();
	}

	private HashMap<String, File> list2hashMap(List<File> allFiles) {
		HashMap<String, File> allFilesMap = new HashMap<>(allFiles.size());
		for (File oneFile : allFiles) {
			// When several files share a URL, only the last one is kept.
			allFilesMap.put(oneFile.getUrl(), oneFile);
		}
		return allFilesMap;
	}


	public void updateFilesModel(AnySignData anySignData) {
		Log.d("ANYSIGN_DLR_EX", "Updating files model, files total: " + anySignData.getFiles().size());
		AnySignPreferences anySignPreferences = AnySignPreferences.getInstance();

		for (File oneFile: anySignData.getFiles()) {
			// Files that failed to download are neither stored nor have their size saved.
			if (oneFile.downloadError) {
				Log.d("ANYSIGN_DLR_EX", "downloadError extID:" + oneFile.getExternalId()
						+ ", ID:" + oneFile.getId() + ", url:" + oneFile.getUrl());
				continue;
			}

			saveData(oneFile);
			// The size preference key is "file-size-" followed by the input URL.
			anySignPreferences.saveData("file-size-" + oneFile.getInputUrl(), oneFile.getSize());
		}
	}
}
