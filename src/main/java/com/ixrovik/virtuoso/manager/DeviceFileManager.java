/*
 * Keeps one shared manager that builds paged file-listing queries as JSON objects. It passes each
 * query to the base manager's requestGet along with the model that should hold the reply, and
 * later reads are served from those model fields. requestDeviceFileInfo2 pages through a listing
 * into deviceFiles, and requestOldDeviceFiles asks for a single ascending row into oldDeviceFiles;
 * getFileTotalSize reports that model's collection total. Success and failure callbacks both go to
 * dispatch unchanged.
 */
package com.ixrovik.virtuoso.manager;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.ixrovik.virtuoso.callbacks.ResponseListener;
import com.ixrovik.virtuoso.common.Logger;
import com.ixrovik.virtuoso.models.PPDeviceFileInfoModel;
import com.ixrovik.virtuoso.models.PPDeviceUploadFileModel;

public class DeviceFileManager extends BaseManager implements ResponseListener {
    private static final String LOG_TAG = DeviceFileManager.class.getSimpleName();

    /**
     * Created lazily by getInstance under the class lock, so every caller shares this one instance
     * and its reply models.
     */
    private static DeviceFileManager instance;

    private PPDeviceUploadFileModel uploadFile = null;
    private PPDeviceFileInfoModel deviceFiles = null;
    private PPDeviceFileInfoModel deviceFilesSecond = null;
    private PPDeviceFileInfoModel fileCountInfo = null;
    private PPDeviceFileInfoModel oldDeviceFiles = null;

    public static DeviceFileManager getInstance() {
        synchronized (DeviceFileManager.class) {
            if (instance == null) {
                instance = new DeviceFileManager();
            }
        }

        return instance;
    }

    private DeviceFileManager() {
        initModels();
    }

    private void initModels() {
        // Passes this manager, which is the ResponseListener here, to the base setup before the
        // reply models are created.
        init(this);

        uploadFile = new PPDeviceUploadFileModel();
        deviceFiles = new PPDeviceFileInfoModel();
        deviceFilesSecond = new PPDeviceFileInfoModel();
        fileCountInfo = new PPDeviceFileInfoModel();
        oldDeviceFiles = new PPDeviceFileInfoModel();
    }

    @Override
    public void onSuccess(int id, int inArg1, int inArg2, Object inBundle, String message) {
        dispatch(id, inArg1, inArg2, inBundle, message);
    }

    @Override
    public void onFailure(int id, int inArg1, int inArg2, Object inBundle, String message) {
        dispatch(id, inArg1, inArg2, inBundle, message);
    }


    /**
     * The total that the last requestOldDeviceFiles reply gave.
     */
    public int getFileTotalSize() {

        return oldDeviceFiles.iCollectionTotalSize;
    }


    public void requestDeviceFileInfo2(String tag, int rowCount, int firstRow, String sortCollection, String sortBy, String sortOrder) {
        // Drops a later page without sending a request when its first row is at or past the
        // collection total from the previous reply. For example, with a total of 40 and firstRow
        // 40, the method returns at once. firstRow 0 skips this check, so the first page still
        // goes out while a fresh model reports a total of 0.
        if (firstRow > 0) {
            if (deviceFiles != null) {
                if (firstRow >= deviceFiles.iCollectionTotalSize) {
                    return;
                }
            }
        }
        if (deviceFiles.fileList != null) {
            // Only a request for row 0 empties the accumulated list. Paging on from firstRow 20
            // leaves the rows already held in place.
            if (firstRow == 0) {
                deviceFiles.fileList.clear();
            }
        }

        Logger.debug(LOG_TAG, ">>requestDeviceFileInfo()");
        JSONObject item = new JSONObject();
        try {
            item.put("sortCollection", sortCollection);
            item.put("sortBy", sortBy);
            item.put("rowCount", Integer.valueOf(rowCount));
            item.put("sortOrder", sortOrder);
            item.put("firstRow", Integer.valueOf(firstRow));
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // deviceFiles is passed as the target, so the reply lands in the same model that the
        // paging check above reads its total from.
        requestGet(211, item, deviceFiles);

        Logger.debug(LOG_TAG, "<<requestDeviceFileInfo()");
    }

    public void requestOldDeviceFiles(String tag, String sortCollection, String sortBy) {
        // The list is emptied before every request, so rows from an earlier reply are not kept.
        if (oldDeviceFiles.fileList != null) {
            oldDeviceFiles.fileList.clear();
        }

        Logger.debug(LOG_TAG, ">>requestGetOldDeviceFiles()");
        JSONObject item = new JSONObject();
        try {
            item.put("sortCollection", sortCollection);
            item.put("sortBy", sortBy);
            // Requests a single row in ascending order, so the reply holds only the first item by
            // sortBy, plus the collection total that getFileTotalSize returns.
            item.put("rowCount", Integer.valueOf(1));
            item.put("sortOrder", "asc");
            item.put("firstRow", Integer.valueOf(0));
            item.put("TAG", tag);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        requestGet(226, item, oldDeviceFiles);

        Logger.debug(LOG_TAG, "<<requestGetOldDeviceFiles()");
    }

}
