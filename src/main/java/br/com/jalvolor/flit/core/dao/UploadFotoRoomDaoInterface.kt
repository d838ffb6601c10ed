/*
 * Declares the Room queries that UploadFotoRoomDao wraps. Full rows are read from the
 * UploadFotoRoom table, and getAllView reads UploadFotoView, which holds an image flag instead of
 * the image.
 */
package br.com.jalvolor.flit.core.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface UploadFotoRoomDaoInterface {

    @Query("SELECT id FROM UploadFotoRoom")
    fun getAllIds(): List<String>

    /**
     * These column names must match the view's aliases, for example is_image.
     */
    @Query("SELECT id, usuarioId, email, data_hora, is_image FROM UploadFotoView")
    fun getAllView(): List<UploadFotoView>

    @Query("SELECT * FROM UploadFotoRoom WHERE id = :id")
    fun getById(id: String): UploadFotoRoom?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg upload: UploadFotoRoom)

    @Query("DELETE FROM UploadFotoRoom WHERE id = :id")
    fun delete(id: String)

    @Query("DELETE FROM UploadFotoRoom")
    fun clear()

    /**
     * count(1) yields 0 for an empty table, not null.
     */
    @Query("SELECT count(1) FROM UploadFotoRoom")
    fun size(): Long

}
