/*
 * Wraps the Room DAO for UploadFotoRoom so that every call runs on Dispatchers.IO and catches any
 * Exception instead of passing it on. Each method delegates to the generated interface method of
 * the same name. On failure it logs locally and sends Crashlytics a RuntimeException naming the
 * method, then returns a fallback value. Callers must invoke these from a coroutine.
 */
package br.com.jalvolor.flit.core.dao

import android.content.Context
import android.util.Log
import com.crashlytics.android.Crashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadFotoRoomDao(context: Context) {
    /**
     * The generated DAO is fetched once, when this wrapper is constructed, and reused by every
     * method.
     */
    private val dao: UploadFotoRoomDaoInterface = AppDatabase.getAppDatabase(context).uploadFotoDao()
    private val TAG = "UploadFotoRoomDao"

    suspend fun getAllIds(): List<String> = withContext(Dispatchers.IO) {
        try {
            dao.getAllIds()
        } catch (e: Exception) {
            Log.e(TAG, "getAllIds", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.getAllIds", e))
            // The empty list on failure means a caller cannot tell a failed read from an empty
            // table.
            listOf()
        }
    }

    suspend fun getAllView(): List<UploadFotoView> = withContext(Dispatchers.IO) {
        try {
            dao.getAllView()
        } catch (e: Exception) {
            Log.e(TAG, "getAllView", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.getAllView", e))
            listOf()
        }
    }

    suspend fun getById(id: String): UploadFotoRoom? = withContext(Dispatchers.IO) {
        try {
            dao.getById(id)
        } catch (e: Exception) {
            Log.e(TAG, "getById", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.getById", e))
            // Null covers both cases: no row has this id, or the query failed.
            null
        }
    }

    /**
     * The underlying insert uses REPLACE, so a row whose id already exists is overwritten. A
     * failure is only logged; the caller gets no signal.
     */
    suspend fun insertAll(vararg upload: UploadFotoRoom) = withContext(Dispatchers.IO) {
        try {
            dao.insertAll(*upload)
        } catch (e: Exception) {
            Log.e(TAG, "insertAll", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.insertAll", e))
        }
    }

    suspend fun delete(id: String) = withContext(Dispatchers.IO) {
        try {
            dao.delete(id)
        } catch (e: Exception) {
            Log.e(TAG, "delete", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.delete", e))
        }
    }

    suspend fun clear() = withContext(Dispatchers.IO) {
        try {
            dao.clear()
        } catch (e: Exception) {
            Log.e(TAG, "clear", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.clear", e))
        }
    }

    suspend fun size(): Long = withContext(Dispatchers.IO) {
        try {
            dao.size()
        } catch (e: Exception) {
            Log.e(TAG, "size", e)
            Crashlytics.logException(java.lang.RuntimeException("UploadFotoRoomDao.size", e))
            -1
        }
    }
}
