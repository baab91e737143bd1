package com.pririvex.anysign.anysignjs.database.managers;

import android.content.Context;
import android.os.Environment;
import android.util.SparseArray;

import com.pririvex.anysign.anysignjs.database.models.DataBaseHelper;
import com.pririvex.anysign.anysignjs.database.models.LocalFilesModel;
import com.pririvex.anysign.anysignjs.helpers.Log;
import com.pririvex.anysign.anysignjs.helpers.Misc;
import com.pririvex.anysign.anysignjs.retrofit.DTO.AnySignData;
import com.pririvex.anysign.anysignjs.retrofit.DTO.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalFileManager extends CommonManager
{

    public LocalFileManager(DataBaseHelper DbHelper) {
        super(new LocalFilesModel(DbHelper));
    }

	public boolean deleteRow(int internalId) {
		return getFileModelManager().deleteRow(internalId);
	}

	public ArrayList<LocalFile> getAllData() {
		return getFileModelManager().getAllData();
	}
	
	public void uploadData(LocalFile file) {
		getFileModelManager().uploadData(file);
	}

	public void saveData(LocalFile file) {
		if (file.getInternalId() != 0) {
			getFileModelManager().uploadData(file);
		} else {
			file.setInternalId(getFileModelManager().saveData(file));
		}
	}

    private LocalFilesModel getFileModelManager() {
        return (LocalFilesModel) table;
    }

	public void updateLocalFilesModel(AnySignData anySignData, Context context) {
		// Existing rows are keyed by external id, so entries from the server reuse their stored
		// internal id.
		SparseArray<LocalFile> allFilesMap =
				list2SparseArray(getAllData());

		String filesDir = Misc.getExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS);
		File dataDir = Misc.getPublicDownloadsDir();
		// When the app files dir is missing, nothing is saved for any file.
		if (filesDir == null) {
			Log.e("ANYSIGN", "updateLocalFilesModel filesDir is NULL");
			return;
		}

		for (LocalFile oneFile: anySignData.getLocalFiles()) {

			LocalFile newFile = allFilesMap.get(oneFile.getExternalId());

			File srcFile = new File(oneFile.getInputUrl());
			if (newFile != null) {
				oneFile.setInternalId(newFile.getInternalId());
			}
			oneFile.setExists(srcFile.exists());

			// without a public downloads dir the file is copied into the app's own files dir
			if (dataDir == null) {
				// concat adds no separator, so filesDir must already end with one to form a valid
				// path.
				oneFile.setPathInData(filesDir.concat(srcFile.getName()));
				File dstFile = new File(oneFile.getPathInData());
				// Any earlier copy is removed first, so a missing source leaves no stale copy
				// behind.
				dstFile.delete();
				if (oneFile.isExists()) {
					try {
						// Without the copy the scene keeps the source path.
						if (!Misc.copyFile(srcFile, dstFile)) oneFile.setPathInData(null);
					} catch (Exception e) {
						Log.e("ANYSIGN", "LocalFile failed to copy, \ndest: " + dstFile.getAbsolutePath()
								+ ",\n source:" + srcFile.getAbsolutePath());
						e.printStackTrace();
					}
				} else {
					Log.w("ANYSIGN", "LocalFile not exists: " + oneFile.getInputUrl());
				}
			}

			// When a public downloads dir exists, no copy is made and the path in data stays as
			// received.
			saveData(oneFile);
		}
	}

	private static SparseArray<LocalFile> list2SparseArray(List<LocalFile> allFiles) {
		SparseArray<LocalFile> allFilesMap = new SparseArray<>(allFiles.size());
		for (LocalFile oneFile : allFiles) {
			allFilesMap.put(oneFile.getExternalId(), oneFile);
		}
		return allFilesMap;
	}

}
